/*
 * Declares a JAX-RS resource with two POST entry points that share a path and are told apart only
 * by request content type, plus a GET for transaction models. A JSON body is bound to a map, and a
 * multipart body arrives as a CXF MultipartBody. Each POST can answer in JSON or multipart form.
 */
package com.rensatec.elara.integration.physical.protocol.rest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;

public interface OtmaPGApxRestService {

	/**
	 * Chosen when the request is JSON, which is bound to a map of field names to values.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.MULTIPART_FORM_DATA })
	public Response otmaPgApxMultipartRestService(Map<String, Object> requestMsgBodyMap,
			@Context HttpServletRequest request);

	/**
	 * Chosen for multipart form data, so the same path serves both body formats.
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.MULTIPART_FORM_DATA })
	public Response otmaPgApxMultipartRestService(MultipartBody body, @Context HttpServletRequest request);

	/**
	 * The order of the path segments differs from the parameter order: modetype comes first in the
	 * URI but is the last argument.
	 */
	@GET
	@Path("/model/{modetype}/{trxcode}/{trxversion}/{trxcountry}")
	public Response otmaPGApxRestModelService(@PathParam("trxcode") String transactionCode,
			@PathParam("trxversion") String transactionVersion, @PathParam("trxcountry") String countryCode,
			@PathParam("modetype") String modeType);

}

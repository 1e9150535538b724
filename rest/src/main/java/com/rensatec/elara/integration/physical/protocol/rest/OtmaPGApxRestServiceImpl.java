/*
 * Serves REST calls by turning a JSON body, or a multipart body with a JSON part plus file parts,
 * into an OTMA PG APX request message, passing it to the shared physical layer and turning the
 * returned message back into an HTTP response. Request headers are copied into a Header object
 * through setters chosen by configured field names. Values read back through the matching getters
 * become hyphenated HTTP response headers. generateResponse picks the status and the JSON or
 * multipart form from the status that restErrorHandler holds for the current thread, plus the
 * Accept header. It then removes that status, so it is read once per request. A third endpoint
 * returns a transaction model as RAML text, and all collaborators arrive through setters that must
 * be called before any request.
 */
package com.rensatec.elara.integration.physical.protocol.rest;

import com.rensatec.elara.domain.integration.enumerated.ExtendedPhysicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;
import com.rensatec.elara.domain.transaction.Severity;
import com.rensatec.elara.exception.architecture.hierarchy.BundleTransactionException;
import com.rensatec.elara.exception.util.ExceptionCode;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.request.Header;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.request.OtmaPgApxRestRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.response.OtmaPgApxRestResponseMessage;
import com.rensatec.elara.integration.physical.protocol.common.OtmaPGApxPhysicalCommon;
import com.rensatec.elara.logical.provisioning.parser.DataFieldCreator;
import com.rensatec.elara.logical.provisioning.parser.extendedheader.ExtendedHeaderFieldRequest;
import com.rensatec.elara.logical.provisioning.parser.pg.PGDataFieldRequest;
import com.rensatec.elara.logical.provisioning.parser.pg.PGDataFieldResponse;
import com.rensatec.elara.logical.service.activator.error.stream.ErrorStream;
import com.rensatec.elara.logical.utilities.LogicalProtocolUtils;
import com.rensatec.elara.raml.RamlGenerator;
import com.rensatec.elara.support.rest.error.handler.RestErrorHandler;
import com.rensatec.elara.utility.customLog.LogsApxUtils;
import com.rensatec.elara.utility.customLog.types.LoggerLevelType;
import com.google.common.base.CaseFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.json.JSONObject;
import org.slf4j.MDC;
import org.yaml.snakeyaml.Yaml;

/**
 * Clase encargada de exponer los servicios rest json, rest files y el modelo de las transacciones
 */

public class OtmaPGApxRestServiceImpl implements OtmaPGApxRestService {

	private LogsApxUtils logsApxUtils;
	private static final String ACCEPT = "Accept";
	private static final String REQUEST_ID = "request";
	private static final String RESPONSE_ID = "response";
	/**
	 * Hyphenated response header whose value decides, in generateResponse, whether the header and
	 * data are stripped from the JSON body.
	 */
	private static final String RETURN_CODE = "return-code";
	/**
	 * Plain HTTP status numbers: a result equal to OK_CODE means the physical layer reported
	 * success for this thread.
	 */
	private static final int OK_CODE = 200;
	private static final int BAD_REQUEST_CODE = 400;

	/**
	 * Builds the replacement error message when the result has files but the client cannot receive
	 * multipart.
	 */
	private ErrorStream errorStream;
	/**
	 * Holds the HTTP status recorded per thread id during processing, which generateResponse reads
	 * and then removes.
	 */
	private RestErrorHandler restErrorHandler;
	private DataFieldCreator dataFieldCreator;
	private LogicalProtocolUtils logicalProtocolUtils;
	private OtmaPGApxPhysicalCommon otmaPGApxPhysicalCommon;
	private Yaml yaml;
	private RamlGenerator ramlGenerator;
	
	
	/**
	 * JSON endpoint: the body map arrives already parsed, and no files are passed, so the physical
	 * call gets null for the file map.
	 */
	@Override
	public Response otmaPgApxMultipartRestService(Map<String, Object> body, HttpServletRequest httpServletRequest) {
		
		// A query parameter isPing equal to "true" returns an empty 200 at once, before any header
		// parsing or physical call.
		if("true".equals(httpServletRequest.getParameter("isPing"))) {
			return Response.ok().status(OK_CODE).build();
		}
		
		// MDC values are bound to the thread, so a uid left by an earlier request served on this
		// thread is dropped before new log lines are written.
		MDC.remove("uid");
		PGDataFieldRequest dataFieldRequest = dataFieldCreator.getPGDataFieldRequest();
		ExtendedHeaderFieldRequest extendedHeadersFieldRequest = dataFieldCreator.getExtendedHeaderFieldRequest();
		

		final OtmaPgApxRestRequestMessage innerMessage = new OtmaPgApxRestRequestMessage();
		
		// Builds the header from all incoming HTTP headers, using the request field lists fetched
		// just above.
		innerMessage.setHeader(this.fillInputHeader(this.getHeadersInfo(httpServletRequest), dataFieldRequest, extendedHeadersFieldRequest));
		innerMessage.setBody(body);
		OtmaPgApxRestResponseMessage otmaPgApxRestResponseMessage = otmaPGApxPhysicalCommon.servicePhysicalCommonOtmaPGApx(PhysicalProtocol.REST,ExtendedPhysicalProtocol.RESTLESS,innerMessage, null);
		
		return generateResponse(innerMessage,otmaPgApxRestResponseMessage,httpServletRequest.getHeader(ACCEPT));
		
	}

	/**
	 * Multipart endpoint: the part with content id "request" carries the JSON body, and every
	 * other part is passed on as an input file.
	 */
	@Override
	public Response otmaPgApxMultipartRestService(MultipartBody message, HttpServletRequest httpServletRequest) {
		MDC.remove("uid");
		List<Attachment> attachments = message.getAllAttachments();
		OtmaPgApxRestResponseMessage otmaPgApxRestResponseMessage = null;
		Attachment requestAttachment = message.getAttachment(REQUEST_ID);
		// Without a "request" part there is no body to process, so the call ends with a 400 and no
		// physical call is made.
		if(requestAttachment == null) {
			if(logsApxUtils.isLevelLogActive(LoggerLevelType.ERROR)) {
				logsApxUtils.writeLog(LoggerLevelType.ERROR, "The message doesn't cointains a json request");
			}
			return Response.ok().status(BAD_REQUEST_CODE).build();
		}
		OtmaPgApxRestRequestMessage otmaPgApxRestRequestMessage = new OtmaPgApxRestRequestMessage();
		// The JSON part is read into a HashMap so it has the same shape as the body the JSON
		// endpoint receives.
		HashMap<String, Object> body = requestAttachment.getObject(HashMap.class);
		otmaPgApxRestRequestMessage.setBody(body);
		
		PGDataFieldRequest dataFieldRequest = dataFieldCreator.getPGDataFieldRequest();
		ExtendedHeaderFieldRequest extendedHeadersFieldRequest = dataFieldCreator.getExtendedHeaderFieldRequest();
		
		otmaPgApxRestRequestMessage.setHeader(this.fillInputHeader(this.getHeadersInfo(httpServletRequest), dataFieldRequest, extendedHeadersFieldRequest));
		
		HashMap<String,DataHandler> map = getDataHandlerMap(attachments);
		// An empty file map is sent as null, so a multipart call without files reaches the
		// physical layer exactly like a JSON call.
		if(map.isEmpty()) {
			otmaPgApxRestResponseMessage = otmaPGApxPhysicalCommon.servicePhysicalCommonOtmaPGApx(PhysicalProtocol.REST,ExtendedPhysicalProtocol.RESTLESS,otmaPgApxRestRequestMessage, null);
		} else {
			otmaPgApxRestResponseMessage = otmaPGApxPhysicalCommon.servicePhysicalCommonOtmaPGApx(PhysicalProtocol.REST,ExtendedPhysicalProtocol.RESTLESS,otmaPgApxRestRequestMessage, map);
		}
		
		return generateResponse(otmaPgApxRestRequestMessage,otmaPgApxRestResponseMessage,httpServletRequest.getHeader(ACCEPT));

	}

	

	/**
	 * Chooses the status, body form and headers from the recorded per-thread result, whether files
	 * came back and whether Accept names multipart/form-data.
	 */
	private Response generateResponse(OtmaPgApxRestRequestMessage  otmaPgApxRestRequestMessage, OtmaPgApxRestResponseMessage otmaPgApxRestResponseMessage, String sAccept) {
		Response res;
		// A request without Accept is answered as one whose Accept does not name multipart.
		if (sAccept == null) {
			sAccept = "";
		}

		PGDataFieldResponse dataFieldResponse = dataFieldCreator.getPGDataFieldResponse();
		ExtendedHeaderFieldRequest extendedHeadersFieldRequest = dataFieldCreator.getExtendedHeaderFieldRequest();
		// The files are taken out before they are cleared from the message, so they can go as
		// separate parts while the JSON part no longer holds them.
		List<Attachment> listAttachment = createAttachmentList(otmaPgApxRestResponseMessage.getFiles());
		otmaPgApxRestResponseMessage.setFiles(null);
		
		
		// The status is looked up by the current thread id, so this must run on the same thread
		// that processed the request.
		int restResult = restErrorHandler.getHeaderRestResult(Thread.currentThread().getId());
		// Success with files for a client that does not accept multipart: the message becomes an
		// error built from the request and its language code, and the last branch below answers it
		// as JSON with 400.
		if ((restResult == OK_CODE) && (listAttachment.size() > 0) && !sAccept.contains(MediaType.MULTIPART_FORM_DATA)) {
			if (logsApxUtils.isLevelLogActive(LoggerLevelType.ERROR)) {
				logsApxUtils.writeLog(LoggerLevelType.ERROR, "The client doesn't accept multipart");
			}

			otmaPgApxRestResponseMessage = errorStream.getJSONObjectOtmaPgApxError(otmaPgApxRestRequestMessage,
					Severity.ERROR.getValue(), ExceptionCode.MULTIPART_FILES_ERROR.toString(),
					otmaPgApxRestRequestMessage.getHeader().getLanguageCode());
		}
		// Clears this thread's status so a later request served on the same thread does not
		// inherit it.
		restErrorHandler.removeHeaderRestResult(Thread.currentThread().getId());
		Map<String,List<Object>> headerParams = fillOutputHeader(otmaPgApxRestResponseMessage,dataFieldResponse,extendedHeadersFieldRequest);
		
		// When a return code was emitted as an HTTP header, the body header is dropped because its
		// fields already travel as HTTP headers.
		if(headerParams != null && headerParams.containsKey(RETURN_CODE)) {
			String returnCode =  (String) headerParams.get(RETURN_CODE).get(0);
			if(returnCode != null) {
				otmaPgApxRestResponseMessage.setHeader(null);
				// Data is cleared for a return code other than WARN or OK when messages are
				// present, and for WARN when data is empty, so only messages go back in those
				// cases.
				if(!returnCode.equals(Severity.WARN.getValue()) && !returnCode.equals(Severity.OK.getValue()) && otmaPgApxRestResponseMessage.getMessages() != null && otmaPgApxRestResponseMessage.getMessages().size() > 0 ) {
					otmaPgApxRestResponseMessage.setData(null);
				}else if(returnCode.equals(Severity.WARN.getValue()) && otmaPgApxRestResponseMessage.getData().isEmpty()) {
					otmaPgApxRestResponseMessage.setData(null);
				}
			}
			
		}

		// Any status other than 200 is kept as is and the message goes as JSON, or as a "response"
		// part when the client accepts multipart.
		if (restResult != OK_CODE) {
			if (sAccept.contains(MediaType.MULTIPART_FORM_DATA)) {
				MultipartBody multipartBodyOutput = new MultipartBody(listAttachment);
				listAttachment.add(new Attachment(RESPONSE_ID,MediaType.APPLICATION_JSON, otmaPgApxRestResponseMessage));
				res = Response.ok(multipartBodyOutput).status(restResult).build();
			} else {
				res = Response.ok(otmaPgApxRestResponseMessage, MediaType.APPLICATION_JSON).status(restResult).build();
			}
		} else if (listAttachment.size() == 0) {
			if (sAccept.contains(MediaType.MULTIPART_FORM_DATA)) {
				listAttachment.add(new Attachment(RESPONSE_ID,MediaType.APPLICATION_JSON, otmaPgApxRestResponseMessage));
				MultipartBody multipartBodyOutput = new MultipartBody(listAttachment);
				res = Response.ok(multipartBodyOutput).build();
			} else {
				res = Response.ok(otmaPgApxRestResponseMessage, MediaType.APPLICATION_JSON).build();
			}
		} else {
			if (sAccept.contains(MediaType.MULTIPART_FORM_DATA)) {
				listAttachment.add(0,new Attachment(RESPONSE_ID,MediaType.APPLICATION_JSON, otmaPgApxRestResponseMessage));
				MultipartBody multipartBodyOutput = new MultipartBody(listAttachment);
				
				res = Response.ok(multipartBodyOutput).build();
			} else {
				res = Response.ok(otmaPgApxRestResponseMessage, MediaType.APPLICATION_JSON).status(BAD_REQUEST_CODE).build();
			}
		}
		// The headers taken from the response header are added to every form of response; the map
		// is empty when the message had no header.
		res.getHeaders().putAll(headerParams);
		return res;
	}

	/**
	 * Metodo que genera un diccionario para pasar los ficheros a la capa de negocio en la entrada
	 * 
	 * @param attachments
	 *            listado de ficheros al servicio
	 * @return diccionario
	 */
	private HashMap<String,DataHandler> getDataHandlerMap(List<Attachment> attachments) {
		HashMap<String,DataHandler> map = new HashMap<>();
		for (Attachment attachment : attachments) {
			// The content id is compared ignoring case, so a part named "Request" or "REQUEST" is
			// also kept out of the file map; for duplicate ids, the later part wins.
			if (!attachment.getContentId().equalsIgnoreCase(REQUEST_ID)) {
				map.put(attachment.getContentId(), attachment.getDataHandler());
			}
		}
		return map;
	}

	/**
	 * Metodo que genera una lista de Attachments para pasarsela al cxf
	 * 
	 * @param multipartFiles
	 *            diccionario de ficheros desde la capa de integración
	 * @return list-attachment
	 */
	private List<Attachment> createAttachmentList(Map<String,byte[]> multipartFiles) {
		// A null map gives an empty list, which generateResponse reads as no files; each entry
		// becomes an octet-stream part named by its key, in the map's iteration order.
		List<Attachment> attachmentList = new ArrayList<>();
		if (multipartFiles != null) {
			for (String id : multipartFiles.keySet()) {
				attachmentList.add(new Attachment(id, MediaType.APPLICATION_OCTET_STREAM, multipartFiles.get(id)));
			}
		}
		return attachmentList;
	}

	
	
	/**
	 * For each configured response field, a getter is called on the response header and any
	 * non-null value is stored as a single-element list under the hyphenated field name. Groups
	 * run in a fixed order, so a later group with the same name replaces an earlier value.
	 */
	private Map<String,List<Object>> fillOutputHeader(OtmaPgApxRestResponseMessage response,PGDataFieldResponse dataFieldResponse,ExtendedHeaderFieldRequest extendedHeadersFieldRequest) {
		Map<String,List<Object>> headerPG = new HashMap<>();
		
		// Without a response or header the map stays empty, and no HTTP headers are added.
		if(response != null && response.getHeader() != null) {
			String getterMethodName = "";
			Object value = null;
			Method cabeceraMethod = null;
				
			try {
				for(PGDataFieldResponse.GenHeader genHeader :dataFieldResponse.getGenHeader()) {
					
					getterMethodName = logicalProtocolUtils.getGetterName(genHeader.getName());
					// getMethod throws NoSuchMethodException if the header class lacks the getter;
					// the catch below then ends all remaining groups, keeping only the headers
					// gathered so far.
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						
						// Guava turns camel case into lowercase words joined by hyphens, for
						// example "languageCode" becomes "language-code".
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, genHeader.getName());
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,genHeader.getName()+": "+value);
					 	}
					}
				}
				for(PGDataFieldResponse.IdTxn txn :dataFieldResponse.getIdTxn()) {
					getterMethodName = logicalProtocolUtils.getGetterName(txn.getName());
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, txn.getName());
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,txn.getName()+": "+value);
					 	}
					}
				}
				
				for(PGDataFieldResponse.TxnOrigin origin :dataFieldResponse.getTxnOrigin()) {
					getterMethodName = logicalProtocolUtils.getGetterName(origin.getName());
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, origin.getName());
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,origin.getName()+": "+value);
					 	}
					}
				}
				
				for(PGDataFieldResponse.TxnOperation operation :dataFieldResponse.getTxnOperation()) {
					getterMethodName = logicalProtocolUtils.getGetterName(operation.getName());
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, operation.getName());
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,operation.getName()+": "+value);
					 	}
					}
				}
				
				for(PGDataFieldResponse.TxnClient client :dataFieldResponse.getTxnClient()) {
					getterMethodName = logicalProtocolUtils.getGetterName(client.getName());
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, client.getName());
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,client.getName()+": "+value);
					 	}
					}
				}
				
				for(PGDataFieldResponse.TxnAuth auth :dataFieldResponse.getTxnAuth()) {
					getterMethodName = logicalProtocolUtils.getGetterName(auth.getName());
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, auth.getName());
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,auth.getName()+": "+value);
					 	}
					}
				}
	
				
				for(PGDataFieldResponse.Status status :dataFieldResponse.getStatus()) {
					getterMethodName = logicalProtocolUtils.getGetterName(status.getName());
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, status.getName());
						// CaseFormat would give "out-put-data-type", because the capital P starts
						// a word, so this name is mapped by hand.
						if(status.getName().equals("outPutDataType")) {
							headerName="output-data-type";
						}
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,status.getName()+": "+value);
					 	}
					}
				}
				
				for(ExtendedHeaderFieldRequest.GenHeader genHeader :extendedHeadersFieldRequest.getGenHeader()) {
					getterMethodName = logicalProtocolUtils.getGetterName(genHeader.getName());
					cabeceraMethod = response.getHeader().getClass().getMethod(getterMethodName);
					value = cabeceraMethod.invoke(response.getHeader());
					if(value != null) {
						String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, genHeader.getName());
						// CaseFormat treats each capital as a word start, giving "sequence-i-d"
						// for "sequenceID", so the expected name is set by hand.
						if(genHeader.getName().equals("sequenceID")) {
							headerName="sequence-id";
						}
						headerPG.put(headerName,Arrays.asList(value));
						if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
					 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,genHeader.getName()+": "+value);
					 	}
					}
				}
				
				
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				logsApxUtils.writeLog(LoggerLevelType.ERROR,"There is a error in the header generator of the response. "+e.getMessage());
				
			}
		}
		
		return headerPG;
	}
	
	
	
	
	/**
	 * The reverse of fillOutputHeader: each configured request field gets a one-String setter on a
	 * new Header, fed from the HTTP header with the hyphenated name. A header absent from the
	 * request still calls the setter, with null.
	 */
	private Header fillInputHeader(Map<String,String> requestHeader,PGDataFieldRequest dataFieldRequest, ExtendedHeaderFieldRequest extendedHeadersFieldRequest) {
		String setterMethodName = "";
		Object value = null;
		Method headerMethod = null;
		Header header  = new Header();
		
		try {
			
			for(PGDataFieldRequest.GenHeader genHeader :dataFieldRequest.getGenHeader()) {
				setterMethodName = logicalProtocolUtils.getSetterName(genHeader.getName());
				String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, genHeader.getName());
				headerMethod = header.getClass().getMethod(setterMethodName, String.class);
				// HashMap lookup is case-sensitive, so a value is found only when the container
				// reported the header name in this exact lowercase hyphenated form.
				value = requestHeader.get(headerName);
				headerMethod.invoke(header,value);
				if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,genHeader.getName()+": "+value);
			 	}
			}
			for(PGDataFieldRequest.IdTxn txn :dataFieldRequest.getIdTxn()) {
				setterMethodName = logicalProtocolUtils.getSetterName(txn.getName());
				String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, txn.getName());
				headerMethod = header.getClass().getMethod(setterMethodName, String.class);
				value = requestHeader.get(headerName);
				headerMethod.invoke(header,value);
				if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,txn.getName()+": "+value);
			 	}
			}
			
			for(PGDataFieldRequest.TxnOrigin origin :dataFieldRequest.getTxnOrigin()) {
				setterMethodName = logicalProtocolUtils.getSetterName(origin.getName());
				String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, origin.getName());
				headerMethod = header.getClass().getMethod(setterMethodName, String.class);
				value = requestHeader.get(headerName);
				headerMethod.invoke(header,value);
				if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,origin.getName()+": "+value);
			 	}
			}
			
			for(PGDataFieldRequest.TxnAuth auth :dataFieldRequest.getTxnAuth()) {
				setterMethodName = logicalProtocolUtils.getSetterName(auth.getName());
				String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, auth.getName());
				headerMethod = header.getClass().getMethod(setterMethodName, String.class);
				value = requestHeader.get(headerName);
				headerMethod.invoke(header,value);
				if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,auth.getName()+": "+value);
			 	}
			}
			
			for(PGDataFieldRequest.TxnClient client :dataFieldRequest.getTxnClient()) {
				setterMethodName = logicalProtocolUtils.getSetterName(client.getName());
				String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, client.getName());
				headerMethod = header.getClass().getMethod(setterMethodName, String.class);
				value = requestHeader.get(headerName);
				headerMethod.invoke(header,value);
				if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,client.getName()+": "+value);
			 	}
			}
			
			for(PGDataFieldRequest.TxnOperation operation :dataFieldRequest.getTxnOperation()) {
				setterMethodName = logicalProtocolUtils.getSetterName(operation.getName());
				String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, operation.getName());
				headerMethod = header.getClass().getMethod(setterMethodName, String.class);
				value = requestHeader.get(headerName);
				headerMethod.invoke(header,value);
				if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,operation.getName()+": "+value);
			 	}
			}
			
			for(ExtendedHeaderFieldRequest.GenHeader genHeader :extendedHeadersFieldRequest.getGenHeader()) {
				setterMethodName = logicalProtocolUtils.getSetterName(genHeader.getName());
				String headerName =  CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, genHeader.getName());
				// Same hand mapping as in fillOutputHeader, so "sequenceID" reads the header
				// "sequence-id" and not "sequence-i-d".
				if(genHeader.getName().equals("sequenceID")) {
					headerName="sequence-id";
				}
				headerMethod = header.getClass().getMethod(setterMethodName, String.class);
				value = requestHeader.get(headerName);
				headerMethod.invoke(header,value);
				if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			 		logsApxUtils.writeLog(LoggerLevelType.DEBUG,genHeader.getName()+": "+value);
			 	}
			}
				
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			logsApxUtils.writeLog(LoggerLevelType.ERROR,"There is a error in the header generator of the request. "+e.getMessage());
			
		}
		return header;
	}
	
	
	
	/**
	 * Collects every request header into a map; for a name sent more than once, getHeader gives
	 * only the first value.
	 */
	private Map<String,String> getHeadersInfo(HttpServletRequest httpServletRequest) {
		Map<String,String> map = new HashMap<>();

		Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
		// The servlet API allows getHeaderNames to return null, and that case yields an empty map,
		// leaving every header field null.
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String key = headerNames.nextElement();
				String value = httpServletRequest.getHeader(key);
				map.put(key, value);
			}
		}
		
		return map;
	}

	/**
	 * Model endpoint: only modetype "raml" is served; any other value gets 501 with no body.
	 */
	@Override
	public Response otmaPGApxRestModelService(String trxcode, String trxversion, String trxcountry, String modetype) {
		if(logsApxUtils.isLevelLogActive(LoggerLevelType.DEBUG)) {
			// The placeholders are filled in order from the array: model type, transaction code,
			// version and country.
			logsApxUtils.writeLog(LoggerLevelType.DEBUG, "Requested model in format {} for transaction {}, version {} and country {}", new String[] {modetype, trxcode, trxversion, trxcountry});
		}
		if(modetype.equals("raml")) {
			try {
				Map<String, Object>  mapOfRaml = ramlGenerator.getRamlMapOfTransaction(trxcode, trxversion, trxcountry);
				StringBuffer buf = new StringBuffer();
				// The RAML version line is written first, then the YAML dump of the generator's
				// map, sent as plain text.
				buf.append("#%RAML 1.0").append(System.lineSeparator());
				return Response.ok(buf.append(yaml.dump(mapOfRaml)).toString()).type(MediaType.TEXT_PLAIN).build();
			} catch (BundleTransactionException ex) {
				JSONObject json = new JSONObject();
				json.put("error", "Transaction not found");
				return Response.ok(json.toString()).type(MediaType.APPLICATION_JSON).status(Status.NOT_FOUND).build();
			}
		}
		return Response.serverError().type("*/*").status(Status.NOT_IMPLEMENTED).build();
	}
	

	/**
	 * @param errorStream the errorStream to set
	 */
	public void setErrorStream(ErrorStream errorStream) {
		this.errorStream = errorStream;
	}
	
	/**
	 * @param restErrorHandler the restErrorHandler to set
	 */
	public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
		this.restErrorHandler = restErrorHandler;
	}

	/**
	 * @param logsApxUtils the logsApxUtils to set
	 */
	public void setLogsApxUtils(LogsApxUtils logsApxUtils) {
		this.logsApxUtils = logsApxUtils;
	}

	/**
	 * @param dataFieldCreator the dataFieldCreator to set
	 */
	public void setDataFieldCreator(DataFieldCreator dataFieldCreator) {
		this.dataFieldCreator = dataFieldCreator;
	}

	/**
	 * @param logicalProtocolUtils the logicalProtocolUtils to set
	 */
	public void setLogicalProtocolUtils(LogicalProtocolUtils logicalProtocolUtils) {
		this.logicalProtocolUtils = logicalProtocolUtils;
	}

	/**
	 * @param yaml the yaml to set
	 */
	public void setYaml(Yaml yaml) {
		// Its dump settings decide the layout of the RAML text returned by the model endpoint.
		this.yaml = yaml;
	}
	
	/**
	 * @param ramlGenerator the ramlGenerator to set
	 */
	public void setRamlGenerator(RamlGenerator ramlGenerator) {
		// Used only by the model endpoint, to build the map that is dumped as RAML.
		this.ramlGenerator = ramlGenerator;
	}
	
	/**
	 * @param otmaPGApxPhysicalCommon the otmaPGApxPhysicalCommon to set
	 */
	public void setOtmaPGApxPhysicalCommon(OtmaPGApxPhysicalCommon otmaPGApxPhysicalCommon) {
		// Every request endpoint depends on this collaborator for the actual processing, so it
		// must be set before any request arrives.
		this.otmaPGApxPhysicalCommon = otmaPGApxPhysicalCommon;
	}

}

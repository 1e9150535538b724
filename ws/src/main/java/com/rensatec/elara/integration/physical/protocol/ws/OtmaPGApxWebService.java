/*
 * Declares one request-to-response operation, overloaded with and without string-keyed
 * attachments.
 */
package com.rensatec.elara.integration.physical.protocol.ws;

import com.rensatec.elara.integration.domain.otma.pg.apx.request.OtmaPgApxRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.response.OtmaPgApxResponseMessage;

import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.ws.soap.MTOM;

public interface OtmaPGApxWebService {

	/**
	 * Each map entry pairs a string key with a DataHandler carrying that attachment's data.
	 */
	@MTOM(enabled = true)
	public OtmaPgApxResponseMessage serviceOtmaPGApxXml(OtmaPgApxRequestMessage request, Map<String, DataHandler> attachments);

	public OtmaPgApxResponseMessage serviceOtmaPGApxXml(OtmaPgApxRequestMessage request);

}

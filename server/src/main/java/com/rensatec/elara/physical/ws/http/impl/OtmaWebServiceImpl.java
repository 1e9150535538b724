/*
 * Forwards an OTMA XML request to the synchronous logical layer without any gate of its own. A
 * fresh message id is created, the request is wrapped in a PhysicalMessage tagged WS/OTMA/XML, and
 * the body of the facade's reply is returned cast to the OTMA response type.
 */
package com.rensatec.elara.physical.ws.http.impl;

import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.MessageFormat;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;
import com.rensatec.elara.domain.integration.message.PhysicalMessage;
import com.rensatec.elara.integration.domain.otma.request.OtmaRequestMessage;
import com.rensatec.elara.integration.domain.otma.response.OtmaResponseMessage;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaWebService;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.physical.id.handler.IdHandlerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class OtmaWebServiceImpl implements OtmaWebService {

	private static final Logger LOGGER = LoggerFactory.getLogger(OtmaWebServiceImpl.class);

	private IdHandlerService idHandlerService;
	private LogicalSynchronousFacade logicalSynchronousFacade;
	
	@Override
	public OtmaResponseMessage serviceOtmaXml(final OtmaRequestMessage message) {
		// Drops any "uid" still held in this thread's MDC before the new request is logged.
		MDC.remove("uid");
		final String messageId = idHandlerService.createID();
		// No attachment map is passed; the logical protocol OTMA is what separates this message
		// from the OTMA PG endpoint's.
		final PhysicalMessage physicalMessage = new PhysicalMessage(null, PhysicalProtocol.WS,
				LogicalProtocol.OTMA, MessageFormat.XML, message, messageId, true);
		LOGGER.debug("Creating MessageResponse with: messageId: {}, Physical protocol: WS, Logical protocol: OTMA",
				messageId);
		// The call is synchronous, and the cast fails with ClassCastException if the logical layer
		// answers with another body type.
		return (OtmaResponseMessage) logicalSynchronousFacade.processingMessage(physicalMessage).getMessageBody();
	}
	
	/**
	 * Injected collaborators, used without null checks by serviceOtmaXml.
	 */
	public void setIdHandlerService(final IdHandlerService idHandlerService) {
		this.idHandlerService = idHandlerService;
	}
	
	public void setLogicalSynchronousFacade(final LogicalSynchronousFacade synchronousInvoker) {
		this.logicalSynchronousFacade = synchronousInvoker;
	}
}

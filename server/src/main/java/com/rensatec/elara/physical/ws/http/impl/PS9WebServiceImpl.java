/*
 * Relays a PS9 XML request to the synchronous logical layer with no checks of its own. It gives
 * the request a new message id, wraps it in a PhysicalMessage tagged WS/PS9/XML, and returns the
 * reply body from the facade cast to the PS9 response type.
 */
package com.rensatec.elara.physical.ws.http.impl;

import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.MessageFormat;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;
import com.rensatec.elara.domain.integration.message.PhysicalMessage;
import com.rensatec.elara.integration.domain.ps9.request.PS9MessageRequest;
import com.rensatec.elara.integration.domain.ps9.response.PS9MessageResponse;
import com.rensatec.elara.integration.physical.protocol.ws.PS9WebService;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.physical.id.handler.IdHandlerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class PS9WebServiceImpl implements PS9WebService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PS9WebServiceImpl.class);

	private IdHandlerService idHandlerService;
	private LogicalSynchronousFacade logicalSynchronousFacade;
	
    @Override
    public PS9MessageResponse servicePs9Xml(final PS9MessageRequest message) {
        // Clears a leftover "uid" from this thread's MDC so that logs of this request start
        // without it.
        MDC.remove("uid");
        final String messageId = idHandlerService.createID();
        // Built without an attachment map; LogicalProtocol.PS9 selects the handling in the logical
        // layer.
        final PhysicalMessage physicalMessage = new PhysicalMessage(null, PhysicalProtocol.WS, LogicalProtocol.PS9, MessageFormat.XML, message, messageId, true);
        LOGGER.debug("Creating MessageResponse with: messageId: {}, Physical protocol: WS, Logical protocol: PS9", messageId);
        // Waits for the logical layer's reply; a body that is not a PS9MessageResponse makes the
        // cast throw ClassCastException.
        return (PS9MessageResponse) logicalSynchronousFacade.processingMessage(physicalMessage).getMessageBody();
    }

	/**
	 * Setter injection: both fields must be set before servicePs9Xml is called.
	 */
	public void setIdHandlerService(final IdHandlerService idHandlerService) {
		this.idHandlerService = idHandlerService;
	}
	
	public void setLogicalSynchronousFacade(final LogicalSynchronousFacade synchronousInvoker) {
		this.logicalSynchronousFacade = synchronousInvoker;
	}
}

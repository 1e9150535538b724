package com.rensatec.elara.physical.ws.http.impl;

import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.MessageFormat;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;
import com.rensatec.elara.domain.integration.message.PhysicalMessage;
import com.rensatec.elara.integration.domain.generic.request.GenericMessageRequest;
import com.rensatec.elara.integration.domain.generic.response.GenericMessageResponse;
import com.rensatec.elara.integration.physical.protocol.ws.GenericWebService;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.physical.id.handler.IdHandlerService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Web service implementation that receives generic messages and forwards them to the logical layer.
 *
 *
 */
public class GenericWebServiceImpl implements GenericWebService {

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericWebServiceImpl.class);
    /**
     * The Oriented Message ID handler service
     */
    private IdHandlerService idHandlerService;

    /**
     * Oriented Message logical invoker.
     */
    private LogicalSynchronousFacade logicalSynchronousFacade;

    /**
     * {@inheritDoc}
     *
     * @see GenericWebService#serviceGenericXml(GenericMessageRequest)
     */
    @Override
    public GenericMessageResponse serviceGenericXml(final GenericMessageRequest message) {

        MDC.remove("uid");
        final String messageId = this.idHandlerService.createID();

        final PhysicalMessage physicalMessage = new PhysicalMessage(null, PhysicalProtocol.WS,
                LogicalProtocol.GENERICS, MessageFormat.XML, message, messageId, true);

        LOGGER.debug("Creating MessageResponse with: messageId: {}, Physical protocol: WS, Logical protocol: Generic",
                messageId);

        return (GenericMessageResponse) this.logicalSynchronousFacade.processingMessage(physicalMessage).getMessageBody();
    }

    /**
     * Method to inject IdHandlerService
     *
     * @param idHandlerService
     *            the idHandlerService to set
     */
    public void setIdHandlerService(final IdHandlerService idHandlerService) {

        this.idHandlerService = idHandlerService;
    }

    /**
     * Method to inject the logical synchronous facade
     *
     * @param synchronousInvoker
     *            service of this Bean.
     */
    public void setLogicalSynchronousFacade(final LogicalSynchronousFacade synchronousInvoker) {

        this.logicalSynchronousFacade = synchronousInvoker;

    }
}

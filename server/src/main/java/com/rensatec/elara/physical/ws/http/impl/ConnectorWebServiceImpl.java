/*
 * Receives a web-service request carrying an XAQ message, with optional attached files, and either
 * forwards it to the logical layer or answers with an error response. The request header gives a
 * transaction key, which must be valid and not deprovisioned. A channel/environment/product check
 * and a user authorization check also run when their configuration flags are on. Every rejection
 * returns an error built by the error stream in the header's language code, and later checks are
 * skipped. A per-call monitorization context records the timing of the authorization step and is
 * published on the thread holder while the request is processed, then unset. The collaborators are
 * injected through setters and must all be set before the first call.
 */
package com.rensatec.elara.physical.ws.http.impl;

import com.rensatec.elara.configuration.manager.ConfigurationManager;
import com.rensatec.elara.domain.communication.enumerated.AuthorizationResult;
import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.MessageFormat;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;
import com.rensatec.elara.domain.integration.message.PhysicalMessage;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarContext;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarThreadContext;
import com.rensatec.elara.exception.util.ExceptionCode;
import com.rensatec.elara.integration.logical.utilities.parser.xml.request.MessageRequest;
import com.rensatec.elara.integration.logical.utilities.parser.xml.response.MessageResponse;
import com.rensatec.elara.integration.physical.protocol.ws.ConnectorWebService;
import com.rensatec.elara.logical.service.activator.error.stream.ErrorStream;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.physical.id.handler.IdHandlerService;
import com.rensatec.elara.support.provisioning.store.TransactionStoreDelegate;
import com.rensatec.elara.support.security.TransactionSecurity;
import com.rensatec.elara.support.security.channelEnvironmentService.TransactionSecurityChannelEnvironmentService;
import com.rensatec.elara.support.security.deprovisioning.TransactionSecurityDeprovisioning;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlMimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Web service implementation that receives XAQ messages and forwards them to the logical layer.
 *
 *
 */
public class ConnectorWebServiceImpl implements ConnectorWebService {

    /**
     * {@link Logger} for console writing.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectorWebServiceImpl.class);

    /**
     * constant MONITORIZATION_SECURITY_METHOD
     */
    private static final String MONITORIZATION_SECURITY_METHOD = "monitorization.security.method";

    /**
     * constant MONITORIZATION_SECURITY_CLASS
     */
    private static final String MONITORIZATION_SECURITY_CLASS = "monitorization.security.class";

    /**
     * constant MONITORIZATION_SECURITY_PARAMS
     */
    private static final String MONITORIZATION_SECURITY_PARAMS = "monitorization.security.params";

    /**
     * constant CHANNEL_ENVIRONMENT_SERVICE_CHECK_ACTIVATED
     */
    private static final String CHANNEL_ENVIRONMENT_SERVICE_CHECK_ACTIVATED = "security.channel.environment.service.check.activated";

    /**
     * Oriented Message logical invoker.
     */
    private LogicalSynchronousFacade logicalSynchronousFacade;

    /**
     * The Oriented Message ID handler service
     */
    private IdHandlerService idHandlerService;

    /**
     * TransactionSecurity reference
     */
    private TransactionSecurity transactionSecurity;

    /**
     * ErrorStream service, builds the XAQ error responses
     */
    private ErrorStream errorStream;

    /**
     * Reference to configurationManager property.
     */
    private ConfigurationManager configurationManager;

    /**
     * Reference to {@link TransactionSecurityDeprovisioning} property.
     */
    private TransactionSecurityDeprovisioning transactionSecurityDeprovisioning;

    /**
     * Reference to {@link TransactionSecurityChannelEnvironmentService} property.
     */
    private TransactionSecurityChannelEnvironmentService transactionSecurityChannelEnvironmentService;

    /**
     * constant SECURITY_ACTIVATED
     */
    private static final String SECURITY_ACTIVATED = "security.activated";

    /*
     * The TransactionStoreDelegate service
     */
    private TransactionStoreDelegate transactionStoreDelegate;



    /**
     * {@inheritDoc}
     *
     * @see ConnectorWebService#serviceXaqXml(MessageRequest)
     */

    @Override
    public MessageResponse serviceXaqXml(final MessageRequest message) {

        // Delegates with no attachment, so the two-argument overload passes a null DataHandler
        // into the physical message it builds.
        return this.serviceXaqXml(message, null);
    }

    /**
     * Validates the transaction, its permissions, the channel/environment/product combination
     * and the user's authorization, then processes the request.
     */
    @Override
    public MessageResponse serviceXaqXml(final MessageRequest message,
            @XmlMimeType("application/octet-stream") final DataHandler files) {

        // MDC values are bound to the current thread, so removing "uid" here keeps a value left by
        // an earlier call on the same thread out of this request's log lines.
        MDC.remove("uid");
        // Builds the key checked for validity and deprovisioning as code-version-country. For
        // example, codes "TX01", "01" and "ES" give "TX01-01-ES"; a null field appears as the text
        // "null" through string concatenation.
        String transactionName = message.getHeader().getLogicalTransactionCode();
        transactionName = transactionName + "-" + message.getHeader().getVersionCode();
        transactionName = transactionName + "-" + message.getHeader().getCountryCode();

        MessageResponse messageResponse = null;
        AuthorizationResult authorizationResult;
        boolean security;
        // A new context is made per call, but it is filled and published only when the
        // channel/environment/product step passes.
        MonitorizationAuxiliarContext monitorizationAuxiliarContext = new MonitorizationAuxiliarContext();

        // The order is validity, then deprovisioning, then channel combination, then
        // authorization. Each failure produces its own exception code in the error response.
        if (transactionStoreDelegate.isValidTransaction(transactionName)) {
            if (!transactionSecurityDeprovisioning.isDeprovisioned(transactionName)) {
                final String channel = message.getHeader().getChannelCode();
                final String environment = message.getHeader().getEnvironCode();
                final String service = message.getHeader().getProductCode();
                // Starts as true so that, with the check switched off, every
                // channel/environment/product combination counts as allowed.
                Boolean canalMedioServicioAutorizado = true;

                // Boolean.valueOf(String) is true only for "true" in any letter case, so a missing
                // property (null) or any other text leaves the check off.
                final Boolean activado = Boolean.valueOf(
                        this.configurationManager.getProperty(CHANNEL_ENVIRONMENT_SERVICE_CHECK_ACTIVATED));
                if (activado) {
                    canalMedioServicioAutorizado = this.transactionSecurityChannelEnvironmentService.processChannelEnvironmentService(channel, environment, service);
                }

                if (canalMedioServicioAutorizado) {

                    // Parsed the same way as the channel flag, so authorization runs only when the
                    // property reads "true" in any case.
                    security = Boolean.valueOf(this.configurationManager.getProperty(SECURITY_ACTIVATED));
                    // Records the start time and the configured method, class and argument names
                    // before authorization. The show flag starts false, so the elapsed time spans
                    // the security call.
                    this.createInitialMonitorizationAuxiliarThreadContext(monitorizationAuxiliarContext);

                    if (security) {
                        LOGGER.debug("Security is activated");
                        authorizationResult = this.proccessSecurity(message);
                        // Runs for every authorization result, including DENIED and LDAPERROR. It
                        // sets the end timestamp, turns the show flag on and publishes the context
                        // to the thread holder.
                        this.createFinalMonitorizationAuxiliarThreadContext(monitorizationAuxiliarContext);

                        // Only the three results below are handled. A result that matches none of
                        // them leaves messageResponse null, and null is what the method returns.
                        if (AuthorizationResult.AUTHORIZED.equals(authorizationResult)) {
                            // The guard skips building the message and calling createResource when
                            // debug logging is off.
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("The user: " + message.getHeader().getUserCode()
                                        + " is authorized to execute the transaction "
                                        + this.createResource(message));
                            }
                            // The request reaches the logical layer only on AUTHORIZED. The
                            // monitorization context is already on the thread holder at this
                            // point.
                            messageResponse = this.processRequest(message, files);
                        } else if (AuthorizationResult.DENIED.equals(authorizationResult)) {
                            LOGGER.error("The user: " + message.getHeader().getUserCode()
                                    + " is not authorized to execute the transaction " + this.createResource(message));

                            // The user is denied, so a security error response is returned in the
                            // language from the request header and the request is not processed.
                            messageResponse = this.errorStream.getXmlObjectXaqError(
                                    ExceptionCode.SECURITY_ERROR.toString(),
                                    message.getHeader().getLanguageCode());
                        } else if (AuthorizationResult.LDAPERROR.equals(authorizationResult)) {
                            LOGGER.error("Error connecting with LDAP. User: "
                                    + message.getHeader().getUserCode()
                                    + ", Transaction: "
                                    + this.createResource(message));
                            // Authorization could not reach LDAP, which gets its own exception
                            // code so it can be told apart from a plain denial.
                            messageResponse = this.errorStream.getXmlObjectXaqError(
                                    ExceptionCode.SECURITY_LDAP_CONNECTION_ERROR.toString(),
                                    message.getHeader().getLanguageCode());
                        }
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Security is not activated");
                        }
                        // With security off, the context is published with the show flag still
                        // false and no end timestamp, because
                        // createFinalMonitorizationAuxiliarThreadContext is not called.
                        MonitorizationAuxiliarThreadContext.set(monitorizationAuxiliarContext);
                        messageResponse = this.processRequest(message, files);
                    }
                    // Reached after both the secured and unsecured paths, so the thread holder is
                    // cleared before the thread serves another request.
                    this.deleteMonitorizationAuxiliarThreadContext();
                } else {
                    // No monitorization context has been set on this path, so nothing needs
                    // clearing before the error response is built.
                    LOGGER.error("Error while checking the channel, environment and product for tx: " + transactionName
                            + ". This combination does not exist: " + channel
                            + "/" + environment
                            + "/" + service);
                    messageResponse = this.errorStream.getXmlObjectXaqError(
                            ExceptionCode.CHANNEL_ENVIRONMENT_SERVICE_ERROR.toString(),
                            message.getHeader().getLanguageCode());
                }
            } else {
                // The transaction key is valid but deprovisioned, and this gets a different
                // exception code from an invalid key.
                LOGGER.error("Error launching transaction: " + transactionName
                        + " because it hasnt permissions to be executed");
                messageResponse = this.errorStream.getXmlObjectXaqError(
                        ExceptionCode.TRANSACTION_HAS_NOT_PERMISSIONS.toString(),
                        message.getHeader().getLanguageCode());
            }

        } else {
            // The guard plus the {} placeholder keep the key out of string building when error
            // logging is off.
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Error launching transaction: {} because it is not a valid transaction", transactionName);
            }
            messageResponse = this.errorStream.getXmlObjectXaqError(
                    ExceptionCode.INACTIVE_TRANSACTION_ERROR.toString(),
                    message.getHeader().getLanguageCode());
        }
        return messageResponse;
    }

    /**
     * Method that is in charge of processing the message through the logical
     * synchronous facade.
     *
     * @param message
     *            entry message
     * @param files
     *            files associated
     * @return service response
     */
    private MessageResponse processRequest(final MessageRequest message, final DataHandler files) {

        // A fresh identifier is made for every processed request. It tags the physical message and
        // the debug log line below.
        final String messageId = this.idHandlerService.createID();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Saving the files. Physical protocol: WS, Logical protocol: XAQ");
        }

        // Wraps the request as a WS-carried, XAQ-logical, XML-format message together with the new
        // identifier and the files, which may be null when the one-argument overload was used.
        final PhysicalMessage physicalMessage = new PhysicalMessage(null, PhysicalProtocol.WS, LogicalProtocol.XAQ,
                MessageFormat.XML, message, messageId, files, true);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating MessageResponse with: messageId: {}, Physical protocol: WS, Logical protocol: XAQ",
                    messageId);
        }

        // The facade's result body is cast to MessageResponse; a body of any other type throws
        // ClassCastException here.
        return (MessageResponse) this.logicalSynchronousFacade.processingMessage(physicalMessage).getMessageBody();
    }

    /**
     * A Process that is responsible of initializing the process of security
     * validation.
     *
     * @param message
     *            containing the transaction and user information.
     * @return the authorization result for the user and the transaction
     */
    private AuthorizationResult proccessSecurity(final MessageRequest message) {

        String resource;
        String user;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Process Security. Physical protocol: WS, Logical protocol: XAQ");
        }

        // Authorization is keyed by the user code and by the logical transaction code alone, so
        // "TX01" is checked rather than the full "TX01-01-ES" key used for validity.
        user = message.getHeader().getUserCode();
        resource = this.createResource(message);
        return this.transactionSecurity.isAuthorized(resource, user);
    }

    /**
     * Method to create a identifier for a transaction
     *
     * @param message
     *            XAQ Message
     * @return resource identifier
     */
    private String createResource(final MessageRequest message) {

        // Holds a single append, so the result equals the header's logical transaction code. A
        // null code becomes the text "null", because StringBuffer appends null that way.
        final StringBuffer resource = new StringBuffer();

        resource.append(message.getHeader().getLogicalTransactionCode());

        return resource.toString();
    }

    /**
     * Set the logical synchronous facade
     *
     * @param synchronousInvoker
     *            service of this Bean.
     */

    public void setLogicalSynchronousFacade(final LogicalSynchronousFacade synchronousInvoker) {
        // Every processed request goes through this facade, so it must be set before any call that
        // passes the checks.
        this.logicalSynchronousFacade = synchronousInvoker;

    }

    /**
     * Fills the caller's context object in place; nothing is published to the thread holder here.
     */
    private void createInitialMonitorizationAuxiliarThreadContext(
            final MonitorizationAuxiliarContext monitorizationAuxiliarContext) {

        monitorizationAuxiliarContext.setInitialTimestamp(System.currentTimeMillis());
        // The method, class and argument names come from configuration on every call, so a missing
        // property leaves that field null.
        monitorizationAuxiliarContext.setMethodName(this.configurationManager.getProperty(MONITORIZATION_SECURITY_METHOD));
        monitorizationAuxiliarContext.setUtilityClass(this.configurationManager.getProperty(MONITORIZATION_SECURITY_CLASS));
        monitorizationAuxiliarContext.setArgumentName(this.configurationManager.getProperty(MONITORIZATION_SECURITY_PARAMS));
        monitorizationAuxiliarContext.setShowMonitorizationSecurity(false);
    }

    /**
     * Must run after createInitialMonitorizationAuxiliarThreadContext so both timestamps are set
     * before the context becomes visible on the thread.
     */
    private void createFinalMonitorizationAuxiliarThreadContext(
            final MonitorizationAuxiliarContext monitorizationAuxiliarContext) {

        monitorizationAuxiliarContext.setFinalTimestamp(System.currentTimeMillis());
        monitorizationAuxiliarContext.setShowMonitorizationSecurity(true);
        MonitorizationAuxiliarThreadContext.set(monitorizationAuxiliarContext);
    }

    /**
     * Unsets the thread holder so a context from this request is not seen by later work on the
     * same thread.
     */
    private void deleteMonitorizationAuxiliarThreadContext() {

        MonitorizationAuxiliarThreadContext.unset();
    }

    /**
     * @param idHandlerService
     *            the idHandlerService to set
     */
    public final void setIdHandlerService(final IdHandlerService idHandlerService) {

        // Supplies the identifiers for processed requests; rejected requests never call it.
        this.idHandlerService = idHandlerService;
    }

    /**
     * Set transactionSecurity
     *
     * @param transactionSecurity
     *            the transactionSecurity to set
     */
    public void setTransactionSecurity(final TransactionSecurity transactionSecurity) {

        this.transactionSecurity = transactionSecurity;
    }

    /**
     * Set configurationManager
     *
     * @param configurationManager
     *            the configurationManager to set
     */
    public void setConfigurationManager(final ConfigurationManager configurationManager) {

        // Flags and monitorization names are read through this on every call rather than cached in
        // this class.
        this.configurationManager = configurationManager;
    }

    /**
     * Set errorStream
     *
     * @param errorStream the errorStream to set
     */
    public void setErrorStream(final ErrorStream errorStream) {

        // Builds every rejection response from an exception code and a language code.
        this.errorStream = errorStream;
    }

    /**
     * Set transactionSecurityDeprovisioning
     *
     * @param transactionSecurityDeprovisioning
     *            the transactionSecurityDeprovisioning to set
     */
    public void setTransactionSecurityDeprovisioning(final TransactionSecurityDeprovisioning transactionSecurityDeprovisioning) {

        // Consulted only after the transaction key has passed the validity check.
        this.transactionSecurityDeprovisioning = transactionSecurityDeprovisioning;
    }

    /**
     * @param transactionSecurityChannelEnvironmentService
     *            the transactionSecurityChannelEnvironmentService to set
     */
    public void setTransactionSecurityChannelEnvironmentService(
            final TransactionSecurityChannelEnvironmentService transactionSecurityChannelEnvironmentService) {

        // Called only when the channel environment service check flag reads "true".
        this.transactionSecurityChannelEnvironmentService = transactionSecurityChannelEnvironmentService;
    }

    /**
     * @param transactionStoreDelegate
     *            the transactionStoreDelegate to set
     */
    public void setTransactionStoreDelegate(final TransactionStoreDelegate transactionStoreDelegate) {

        // Every call to the two-argument serviceXaqXml uses this delegate first, so it must be set
        // before any request arrives.
        this.transactionStoreDelegate = transactionStoreDelegate;
    }

}

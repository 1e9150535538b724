/*
 * Accepts a PG-format XML request with optional attachments and runs it through a series of gates
 * before handing it to the synchronous logical layer. It returns either that layer's response or
 * an error message built by the error stream. The gates run in this order: ping check, attachment
 * limits (which also read the attachments into byte arrays), transaction-store registration,
 * deprovisioning, an optional channel/environment/product check and optional authorization,
 * followed by processRequest. A monitoring context is filled in around the authorization step,
 * published on a thread-local for the downstream call and then removed. Collaborators are injected
 * through setters and are used without null checks.
 */
package com.rensatec.elara.physical.ws.http.impl;

import com.rensatec.elara.configuration.manager.ConfigurationManager;
import com.rensatec.elara.domain.communication.enumerated.AuthorizationResult;
import com.rensatec.elara.domain.integration.enumerated.ExtendedLogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.MessageFormat;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;
import com.rensatec.elara.domain.integration.message.PhysicalMessage;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarContext;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarThreadContext;
import com.rensatec.elara.domain.transaction.Severity;
import com.rensatec.elara.exception.util.ExceptionCode;
import com.rensatec.elara.integration.domain.otma.pg.apx.request.OtmaPgApxRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.response.OtmaPgApxResponseMessage;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaPGApxWebService;
import com.rensatec.elara.logical.service.activator.error.stream.ErrorStream;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.physical.id.handler.IdHandlerService;
import com.rensatec.elara.support.provisioning.store.TransactionStoreDelegate;
import com.rensatec.elara.support.security.TransactionSecurity;
import com.rensatec.elara.support.security.channelEnvironmentService.TransactionSecurityChannelEnvironmentService;
import com.rensatec.elara.support.security.deprovisioning.TransactionSecurityDeprovisioning;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class OtmaPGApxWebServiceImpl implements OtmaPGApxWebService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OtmaPGApxWebServiceImpl.class);
    /**
     * Read on each request with Boolean.valueOf, so any value other than "true" (ignoring case),
     * including null, leaves authorization switched off.
     */
    private static final String SECURITY_ACTIVATED = "security.activated";

    /**
     * Keys whose configured values are copied unchanged into the monitoring context before
     * authorization; they are read again for every request.
     */
    private static final String MONITORIZATION_SECURITY_METHOD = "monitorization.security.method";
    private static final String MONITORIZATION_SECURITY_CLASS = "monitorization.security.class";
    private static final String MONITORIZATION_SECURITY_PARAMS = "monitorization.security.params";

    /**
     * Same Boolean.valueOf rule: the channel/environment/product validation runs only when this
     * property reads "true".
     */
    private static final String CHANNEL_ENVIRONMENT_SERVICE_CHECK_ACTIVATED = "security.channel.environment.service.check.activated";

    /**
     * Attachment limits read per request: how many attachments, and how many bytes across all of
     * them together; the string defaults are passed as fallbacks to getProperty and parsed as
     * numbers, 20971520 being 20 × 1024 × 1024 bytes.
     */
    private static final String MAX_NUMBER_FILES = "multipart.max.number.file";
    private static final String MAX_SIZE_FILES = "multipart.max.weight.file";
    private static final String DEFAULT_MAX_NUMBER_FILES = "10";
    private static final String DEFAULT_MAX_SIZE_FILES = "20971520";
    /**
     * The only key of the map returned by checkNumberAndSizeFiles; the caller reads the exception
     * code back through it.
     */
    private static final String ERROR = "Error";

    /**
     * Dependencies set through the setters at the end of the class; none is checked for null
     * before use.
     */
    private ConfigurationManager configurationManager;
    private IdHandlerService idHandlerService;
    private LogicalSynchronousFacade logicalSynchronousFacade;
    private TransactionSecurity transactionSecurity;
    private ErrorStream errorStream;
    private TransactionSecurityDeprovisioning transactionSecurityDeprovisioning;
    private TransactionSecurityChannelEnvironmentService transactionSecurityChannelEnvironmentService;
    private TransactionStoreDelegate transactionStoreDelegate;

    /**
     * Attachment-free variant: passing null makes checkNumberAndSizeFiles skip every limit, so
     * processRequest receives an empty file map.
     */
    @Override
    public OtmaPgApxResponseMessage serviceOtmaPGApxXml(final OtmaPgApxRequestMessage message) {
        return serviceOtmaPGApxXml(message, null);
    }

    /**
     * Returns null for a ping, and otherwise a response from the logical layer or an error
     * message; each rejection in this method is logged and answered rather than thrown.
     */
    @Override
    public OtmaPgApxResponseMessage serviceOtmaPGApxXml(final OtmaPgApxRequestMessage message, final Map<String, DataHandler> files) {

        // Obligatory comprobation to check if it is a ping request or not.
        // The get parameter 'isPing=true will come in this case.
        final Message currentMessage = PhaseInterceptorChain.getCurrentMessage();
        // The nested ternaries turn a missing current CXF message or a missing query string into
        // "", so the ping check below never sees null.
        final String queryParam = currentMessage != null ? currentMessage.get(Message.QUERY_STRING) != null ? currentMessage.get(Message.QUERY_STRING).toString() : "" : "";
        // Substring match: "a=1&isPing=true" matches anywhere in the query, and a ping returns
        // before the request body or any dependency is touched.
        if (queryParam.contains("isPing=true")) {
            return null;
        }

        // Clears any "uid" left in this thread's SLF4J MDC so that log lines for this request
        // don't carry an earlier value.
        MDC.remove("uid");
        final Map<String, byte[]> byteArrayFiles = new HashMap<>();
        OtmaPgApxResponseMessage otmaPgApxResponseMessage = null;
        // Key used by the store, the deprovisioning check and the logs: logical code, version and
        // country joined with "-", e.g. "TX1", "01", "ES" give "TX1-01-ES"; a null part appears as
        // the text "null".
        String transactionName = message.getHeader().getLogicalTransactionCode();

        transactionName = transactionName + "-" + message.getHeader().getVersionCode();
        transactionName = transactionName + "-" + message.getHeader().getCountryCode();

        // Null means the attachments passed the limits and now sit in byteArrayFiles; otherwise
        // the map carries one ExceptionCode under ERROR.
        final Map<String, ExceptionCode> mapFilesError = checkNumberAndSizeFiles(files, byteArrayFiles);
        // The first gate that fails picks the error code, so a request failing several gates
        // reports only the earliest one.
        if (mapFilesError == null) {
            //Creamos el monitorizationAuxiliarContext para guardar los datos de tiempos de la transaccion.
            MonitorizationAuxiliarContext monitorizationAuxiliarContext = new MonitorizationAuxiliarContext();
            // Check if the transaction is validated in the store library
            if (transactionStoreDelegate.isValidTransaction(transactionName)) {
                // Check if the transaction has permission to be executed. The Deprovisioning library hasnt configured the blocking of that transaction
                if (!transactionSecurityDeprovisioning.isDeprovisioned(transactionName)) {

                    // Check if the combination channel-environment-service is valid
                    final String channel = message.getHeader().getChannelCode();
                    final String environment = message.getHeader().getEnvironCode();
                    final String service = message.getHeader().getProductCode();
                    // Starts true so that the request passes when the check is switched off.
                    Boolean canalMedioServicioAutorizado = true;
                    // An absent property gives false here, so the combination is not checked at
                    // all.
                    final Boolean activado = Boolean.valueOf(configurationManager.getProperty(CHANNEL_ENVIRONMENT_SERVICE_CHECK_ACTIVATED));
                    if (activado) {
                        // Chequeamos si la combinacion canal-medio-servicio es valida
                        canalMedioServicioAutorizado = transactionSecurityChannelEnvironmentService.processChannelEnvironmentService(channel, environment, service);
                    }

                    // Si la combinacion es valida procedemos a continuar con la transaccion y a chequear su seguridad
                    if (canalMedioServicioAutorizado) {
                        //comprobamos si la libreria de seguridad esta activada
                        final boolean security = Boolean.valueOf(configurationManager.getProperty(SECURITY_ACTIVATED));
                        // Records the start time and monitoring metadata before authorization with
                        // the security display flag off; the context reaches the thread-local in
                        // both branches below.
                        createInitialMonitorizationAuxiliarThreadContext(monitorizationAuxiliarContext);

                        //Check security if activated
                        if (security) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Security is activated");
                            }
                            // Authorization sees only the user code and the logical transaction
                            // code, not the version or country.
                            final AuthorizationResult authorizationResult = proccessSecurity(message);
                            // The final timestamp is taken right after authorization, so the
                            // recorded span covers the security call only, and the display flag is
                            // turned on before the context is published.
                            createFinalMonitorizationAuxiliarThreadContext(monitorizationAuxiliarContext);
                            // Any result not matched by these three branches leaves the response
                            // null, and that null is what the method returns.
                            if (AuthorizationResult.AUTHORIZED.equals(authorizationResult)) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("The user: " + message.getHeader().getUserCode() + " is authorized to execute the transaction " + createResource(message));
                                }
                                //creamos la respuesta en el caso de que sea autorizada
                                otmaPgApxResponseMessage = processRequest(message, byteArrayFiles);
                            } else if (AuthorizationResult.DENIED.equals(authorizationResult)) {
                                LOGGER.error("The user: " + message.getHeader().getUserCode() + " is not authorized to execute the transaction " + createResource(message));
                                // Error replies are built from the original request with severity
                                // ERROR, the exception code's name and the request's language
                                // code.
                                otmaPgApxResponseMessage = errorStream.getXmlObjectOtmaPgApxError(message, Severity.ERROR.getValue(), ExceptionCode.SECURITY_ERROR.toString(), message.getHeader().getLanguageCode());
                            } else if (AuthorizationResult.LDAPERROR.equals(authorizationResult)) {
                                LOGGER.error("Error connecting with LDAP. User: " + message.getHeader().getUserCode() + ", Transaction: " + createResource(message));
                                otmaPgApxResponseMessage = errorStream.getXmlObjectOtmaPgApxError(message, Severity.ERROR.getValue(),
                                        ExceptionCode.SECURITY_LDAP_CONNECTION_ERROR.toString(), message.getHeader().getLanguageCode());
                            }
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Security is not activated");
                            }
                            //creamos la respuesta en el caso de que no este activado la seguridad
                            MonitorizationAuxiliarThreadContext.set(monitorizationAuxiliarContext);
                            otmaPgApxResponseMessage = processRequest(message, byteArrayFiles);
                        }
                        // Removes the thread-local context after the synchronous call so that
                        // later work on this thread doesn't see it; this line is reached only when
                        // processRequest returns normally.
                        deleteMonitorizationAuxiliarThreadContext();
                    } else {
                        LOGGER.error("Error while checking the channel, environment and product for tx: " + transactionName + ". This combination does not exist: "
                                + channel + "/" + environment + "/" + service);
                        // No monitoring context was published on this path, so there is nothing to
                        // remove.
                        otmaPgApxResponseMessage = errorStream.getXmlObjectOtmaPgApxError(message, Severity.ERROR.getValue(),
                                ExceptionCode.CHANNEL_ENVIRONMENT_SERVICE_ERROR.toString(), message.getHeader().getLanguageCode());
                    }
                } else {
                    LOGGER.error("Error launching transaction: " + transactionName + " because it hasnt permissions to be executed");
                    otmaPgApxResponseMessage = errorStream.getXmlObjectOtmaPgApxError(message, Severity.ERROR.getValue(),
                            ExceptionCode.TRANSACTION_HAS_NOT_PERMISSIONS.toString(), message.getHeader().getLanguageCode());
                }
            } else {
                // Eror when the transaction has not been registered in the transaction store library
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Error launching transaction: {} because it is not a valid transaction", transactionName);
                }
                // A transaction not registered in the store gets INACTIVE_TRANSACTION_ERROR before
                // deprovisioning or security is consulted.
                otmaPgApxResponseMessage = errorStream.getXmlObjectOtmaPgApxError(message, Severity.ERROR.getValue(),
                        ExceptionCode.INACTIVE_TRANSACTION_ERROR.toString(),
                        message.getHeader().getLanguageCode());
            }
        } else {
            // The code taken from the map tells the three cases apart: too many files, too many
            // bytes, or a failure reading an attachment.
            LOGGER.error("Reception error for exceeding the limits of size or number of files sent");
            //get error for exceeding the limit of size or number of attachments.
            otmaPgApxResponseMessage = errorStream.getXmlObjectOtmaPgApxError(message, Severity.ERROR.getValue(), mapFilesError.get(ERROR).toString(),
                    message.getHeader().getLanguageCode());
        }
        return otmaPgApxResponseMessage;
    }

    /**
     * Builds a PhysicalMessage tagged WS/PG/XML with a fresh id and the attachment bytes, picks
     * its extended protocol from the header name, and blocks on the facade; the reply body is cast
     * to the APX response type, so a body of another type fails with ClassCastException.
     */
    private OtmaPgApxResponseMessage processRequest(final OtmaPgApxRequestMessage message, final Map<String, byte[]> files) {
        final String messageId = idHandlerService.createID();
        final PhysicalMessage physicalMessage = new PhysicalMessage(null, PhysicalProtocol.WS, LogicalProtocol.PG, MessageFormat.XML, message, messageId,
                files, true);
        physicalMessage.setExtendedLogicalProtocol(ExtendedLogicalProtocol.getEnum(message.getHeader().getHeaderName()));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating MessageResponse with: messageId: {}, Physical protocol: WS, Logical protocol: PG", messageId);
        }
        return (OtmaPgApxResponseMessage) logicalSynchronousFacade.processingMessage(physicalMessage).getMessageBody();
    }

    /**
     * Resource name for authorization and log messages; it is only the logical transaction code,
     * so every version and country of a code presents the same resource.
     */
    private String createResource(final OtmaPgApxRequestMessage message) {
        final StringBuffer resource = new StringBuffer();
        resource.append(message.getHeader().getLogicalTransactionCode());
        return resource.toString();
    }

    /**
     * Hands the header's user code and the resource to transactionSecurity; the caller decides
     * what each AuthorizationResult means.
     */
    private AuthorizationResult proccessSecurity(final OtmaPgApxRequestMessage message) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Process Security. Physical protocol: WS, Logical protocol: QP05");
        }
        final String user = message.getHeader().getUserCode();
        final String resource = createResource(message);
        return transactionSecurity.isAuthorized(resource, user);
    }

    /**
     * Validates the attachments and copies them into byteArrayFiles in one pass, returning null
     * when everything fits and a single-entry error map otherwise; with files null it does nothing
     * and returns null.
     */
    private Map<String, ExceptionCode> checkNumberAndSizeFiles(final Map<String, DataHandler> files, final Map<String, byte[]> byteArrayFiles) {
        Map<String, ExceptionCode> mapError = null;
        if (files != null) {
            // size is the running total of bytes accepted so far, and maxSize the cap for all
            // files together.
            long size = 0, maxSize;
            final int maxFiles = Integer.parseInt(configurationManager.getProperty(MAX_NUMBER_FILES, DEFAULT_MAX_NUMBER_FILES));
            try {
                maxSize = Long.parseLong(configurationManager.getProperty(MAX_SIZE_FILES, DEFAULT_MAX_SIZE_FILES));
                // The count is checked before anything is read: with the default of 10, eleven
                // attachments are rejected with MULTIPART_LIMIT_FILES_ERROR, while an empty map
                // passes with no files.
                if (files != null && files.size() <= maxFiles) {
                    final Iterator<Map.Entry<String, DataHandler>> it = files.entrySet().iterator();
                    boolean sizeExceeded = false;
                    while (!sizeExceeded && it.hasNext()) {
                        final Map.Entry<String, DataHandler> e = it.next();
                        // Each file may use only what is left of the budget: with maxSize 100 and
                        // a 60-byte first file, the second is read with limit 40, so a 50-byte
                        // second file returns null.
                        final byte[] bis = readAtMost(e.getValue().getInputStream(), maxSize - size);
                        // Null means the remaining budget was overrun; the loop stops and later
                        // files are not opened.
                        if (bis == null) {
                            sizeExceeded = true;
                        } else {
                            byteArrayFiles.put(e.getKey(), bis);
                            size = size + bis.length;
                        }
                    }
                    // When the loop stops early, the files already read stay in byteArrayFiles,
                    // but the caller uses that map only when no error is returned.
                    if (sizeExceeded || size > maxSize) {
                        mapError = new HashMap<>();
                        mapError.put(ERROR, ExceptionCode.MULTIPART_FILES_SIZE_ERROR);
                        if (LOGGER.isErrorEnabled()) {
                            LOGGER.error("Exception caused by exceeding the size limit attachments");
                        }
                    }
                } else {
                    mapError = new HashMap<>();
                    mapError.put(ERROR, ExceptionCode.MULTIPART_LIMIT_FILES_ERROR);
                    if (LOGGER.isErrorEnabled()) {
                        LOGGER.error("Exception caused by exceeding the limit of attachments");
                    }
                }
            } catch (final IOException ioe) {
                // Failure to open or read any attachment stream gives MULTIPART_FILES_ERROR,
                // replacing any earlier result.
                mapError = new HashMap<>();
                mapError.put(ERROR, ExceptionCode.MULTIPART_FILES_ERROR);
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Exception produced while processing the attachment");
                }
            }
        }

        return mapError;
    }

    /**
     * Reads in 8192-byte chunks and returns null as soon as the running total passes limit, so
     * memory stays near limit plus one chunk; exactly limit bytes are accepted, and with limit 0
     * only an empty stream yields an array.
     */
    private static byte[] readAtMost(final InputStream in, final long limit) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            total += read;
            // Checked before writing, so the chunk that crosses the limit is never copied into the
            // output.
            if (total > limit) {
                return null;
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Fills the start of the monitoring record without publishing it; showMonitorizationSecurity
     * false keeps the security timing hidden unless the final step runs.
     */
    private void createInitialMonitorizationAuxiliarThreadContext(final MonitorizationAuxiliarContext monitorizationAuxiliarContext) {
        monitorizationAuxiliarContext.setInitialTimestamp(System.currentTimeMillis());
        monitorizationAuxiliarContext.setMethodName(configurationManager.getProperty(MONITORIZATION_SECURITY_METHOD));
        monitorizationAuxiliarContext.setUtilityClass(configurationManager.getProperty(MONITORIZATION_SECURITY_CLASS));
        monitorizationAuxiliarContext.setArgumentName(configurationManager.getProperty(MONITORIZATION_SECURITY_PARAMS));
        monitorizationAuxiliarContext.setShowMonitorizationSecurity(false);
    }

    /**
     * Closes the timing window and publishes the context to the thread-local; it must follow the
     * initial step and precede processRequest so that downstream code sees both timestamps.
     */
    private void createFinalMonitorizationAuxiliarThreadContext(final MonitorizationAuxiliarContext monitorizationAuxiliarContext) {
        monitorizationAuxiliarContext.setFinalTimestamp(System.currentTimeMillis());
        monitorizationAuxiliarContext.setShowMonitorizationSecurity(true);
        MonitorizationAuxiliarThreadContext.set(monitorizationAuxiliarContext);
    }

    /**
     * Pairs with either MonitorizationAuxiliarThreadContext.set call above.
     */
    private void deleteMonitorizationAuxiliarThreadContext() {
        MonitorizationAuxiliarThreadContext.unset();
    }

    /**
     * Setters for dependency injection; each collaborator must be set before a request reaches the
     * path that uses it.
     */
    public void setIdHandlerService(final IdHandlerService idHandlerService) {
        this.idHandlerService = idHandlerService;
    }

    public void setLogicalSynchronousFacade(final LogicalSynchronousFacade synchronousInvoker) {
        this.logicalSynchronousFacade = synchronousInvoker;
    }

    public void setTransactionSecurity(final TransactionSecurity transactionSecurity) {
        this.transactionSecurity = transactionSecurity;
    }

    public void setConfigurationManager(final ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    public void setErrorStream(final ErrorStream errorStream) {
        this.errorStream = errorStream;
    }

    public void setTransactionSecurityDeprovisioning(final TransactionSecurityDeprovisioning transactionSecurityDeprovisioning) {
        this.transactionSecurityDeprovisioning = transactionSecurityDeprovisioning;
    }

    public void setTransactionSecurityChannelEnvironmentService(
            final TransactionSecurityChannelEnvironmentService transactionSecurityChannelEnvironmentService) {
        this.transactionSecurityChannelEnvironmentService = transactionSecurityChannelEnvironmentService;
    }

    public void setTransactionStoreDelegate(final TransactionStoreDelegate transactionStoreDelegate) {
        this.transactionStoreDelegate = transactionStoreDelegate;
    }

}

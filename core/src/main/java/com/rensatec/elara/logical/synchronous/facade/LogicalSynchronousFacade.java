/*
 * Executes a deployed transaction for one synchronous request and wraps its output in a response
 * of the request's shape. processingMessage first logs any security timing left in the thread
 * context, then sends REST bodies to processingRestMessage and casts everything else to
 * RequestMessage. Both paths build the transaction key from the header, give the transaction a
 * mutable copy of the input and a non-null file map, and wrap the result with answer. The
 * transaction store must be injected through the setter before the first call.
 */
package com.rensatec.elara.logical.synchronous.facade;

import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.message.PhysicalMessage;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarContext;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarThreadContext;
import com.rensatec.elara.domain.transaction.Severity;
import com.rensatec.elara.integration.domain.common.RequestHeader;
import com.rensatec.elara.integration.domain.common.RequestMessage;
import com.rensatec.elara.integration.domain.common.ResponseHeader;
import com.rensatec.elara.integration.domain.common.ResponseMessage;
import com.rensatec.elara.integration.domain.generic.response.GenericMessageResponse;
import com.rensatec.elara.integration.domain.otma.pg.apx.response.OtmaPgApxResponseMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.request.OtmaPgApxRestRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.response.OtmaPgApxRestResponseMessage;
import com.rensatec.elara.integration.domain.otma.pg.response.OtmaPGResponseMessage;
import com.rensatec.elara.integration.domain.otma.response.OtmaResponseMessage;
import com.rensatec.elara.integration.domain.ps9.response.PS9MessageResponse;
import com.rensatec.elara.integration.logical.utilities.parser.xml.response.MessageResponse;
import com.rensatec.elara.support.provisioning.store.Transaction;
import com.rensatec.elara.support.provisioning.store.TransactionStoreDelegate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the transaction named in the request header (code-version-country) on the request's data
 * and files, and answers with the response of the request's own protocol.
 */
public class LogicalSynchronousFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicalSynchronousFacade.class);

    private TransactionStoreDelegate transactionStoreDelegate;

    public PhysicalMessage processingMessage(final PhysicalMessage request) {
        logSecurityTiming();
        if (request.getMessageBody() instanceof OtmaPgApxRestRequestMessage) {
            return processingRestMessage(request);
        }
        // Any body that is not the REST type must be a RequestMessage, or the cast throws
        // ClassCastException.
        final RequestMessage message = (RequestMessage) request.getMessageBody();
        // SOAP responses have no files field, so this output-files map is not read afterwards.
        final Map<String, Object> output = execute(message.getHeader(), message.getData(), getFiles(request), new LinkedHashMap<>());
        final ResponseMessage response = createResponse(request.getLogicalProtocol());
        final ResponseHeader header = new ResponseHeader();
        // The return code is set only after execute returns; an exception from the lookup or the
        // transaction propagates, and no response is built here.
        header.setReturnCode(Severity.OK.getValue());
        response.setHeader(header);
        final Map<String, String> data = new LinkedHashMap<>();
        // String.valueOf turns each value into text, so 5 becomes 5 and a null value becomes the
        // four letters null; entries follow the iteration order of the map the transaction
        // returned.
        output.forEach((key, value) -> data.put(key, String.valueOf(value)));
        response.setData(data);
        return answer(request, response);
    }

    /** REST: the request's header goes back with the return code and the output format. */
    private PhysicalMessage processingRestMessage(final PhysicalMessage request) {
        final OtmaPgApxRestRequestMessage message = (OtmaPgApxRestRequestMessage) request.getMessageBody();
        final OtmaPgApxRestResponseMessage response = new OtmaPgApxRestResponseMessage();
        final Map<String, byte[]> outputFiles = new LinkedHashMap<>();
        response.setData(execute(message.getHeader(), message.getBody(), getFiles(request), outputFiles));
        response.setFiles(outputFiles);
        // These fields are set on the request's own Header, which then becomes the response
        // header; the output type is the enum name, for example JSON.
        message.getHeader().setReturnCode(Severity.OK.getValue());
        message.getHeader().setOutPutDataType(request.getMessageFormat().name());
        response.setHeader(message.getHeader());
        return answer(request, response);
    }

    private Map<String, Object> execute(final RequestHeader header, final Map<String, ?> data,
            final Map<String, byte[]> files, final Map<String, byte[]> outputFiles) {
        // A fresh HashMap lets the transaction add or remove entries without touching the
        // request's data, and null data gives it an empty map instead of null.
        final Map<String, Object> input = new HashMap<>();
        if (data != null) {
            input.putAll(data);
        }
        // getTransaction throws BundleTransactionException for an unknown key, so the debug line
        // below runs only for a deployed transaction.
        final Transaction transaction = transactionStoreDelegate.getTransaction(
                header.getLogicalTransactionCode() + "-" + header.getVersionCode() + "-" + header.getCountryCode());
        LOGGER.debug("Running transaction {} with {} files", transaction.getName(), files.size());
        return transaction.execute(input, files, outputFiles);
    }

    private static PhysicalMessage answer(final PhysicalMessage request, final Object response) {
        // Origin is left null and synchronous is true; protocol, format and message id are copied
        // so the answer pairs with its request.
        return new PhysicalMessage(null, request.getPhysicalProtocol(), request.getLogicalProtocol(), request.getMessageFormat(),
                response, request.getMessageId(), true);
    }

    private static Map<String, byte[]> getFiles(final PhysicalMessage request) {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        // A files map wins over a single file; with neither, the map stays empty, which keeps the
        // file map given to Transaction.execute non-null.
        if (request.getFiles() != null) {
            files.putAll(request.getFiles());
        } else if (request.getFile() != null) {
            try {
                // An unnamed DataHandler is stored under the key file; readAllBytes loads the
                // whole attachment into memory.
                files.put(request.getFile().getName() == null ? "file" : request.getFile().getName(),
                        request.getFile().getInputStream().readAllBytes());
            } catch (final IOException e) {
                throw new UncheckedIOException("Cannot read the file of message " + request.getMessageId(), e);
            }
        }
        return files;
    }

    private static ResponseMessage createResponse(final LogicalProtocol protocol) {
        switch (protocol) {
        case XAQ:
            return new MessageResponse();
        case GENERICS:
            return new GenericMessageResponse();
        case OTMA:
            return new OtmaResponseMessage();
        case OTMAPG:
            return new OtmaPGResponseMessage();
        case PS9:
            return new PS9MessageResponse();
        // PG falls to the default branch, as does any other value not listed above.
        default:
            return new OtmaPgApxResponseMessage();
        }
    }

    /** The security timing that the physical layer left for this thread, when it ran the check. */
    private static void logSecurityTiming() {
        final MonitorizationAuxiliarContext context = MonitorizationAuxiliarThreadContext.get();
        // Reads the context without removing it; with no context, or with the flag off, nothing is
        // logged.
        if (context != null && context.isShowMonitorizationSecurity()) {
            LOGGER.info("Security {}.{}({}) took {} ms", context.getUtilityClass(), context.getMethodName(),
                    context.getArgumentName(), context.getFinalTimestamp() - context.getInitialTimestamp());
        }
    }

    public void setTransactionStoreDelegate(final TransactionStoreDelegate transactionStoreDelegate) {
        this.transactionStoreDelegate = transactionStoreDelegate;
    }
}

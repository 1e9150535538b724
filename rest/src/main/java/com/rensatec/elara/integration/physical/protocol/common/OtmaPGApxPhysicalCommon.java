/*
 * Serves one REST PG request. It first copies the attachments into byte arrays within the
 * configured limits, then runs the transaction checks in turn. It then either builds an error body
 * or hands a PhysicalMessage to the logical synchronous facade and casts its body to the REST
 * response type. The HTTP status of the outcome is stored in RestErrorHandler under the current
 * thread id, for the caller on the same thread to read. checkTransaction puts a monitoring context
 * on the thread, and the finally block of the public method always removes it.
 */
package com.rensatec.elara.integration.physical.protocol.common;

import com.rensatec.elara.configuration.manager.ConfigurationManager;
import com.rensatec.elara.domain.communication.enumerated.AuthorizationResult;
import com.rensatec.elara.domain.integration.enumerated.ExtendedLogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.ExtendedPhysicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.LogicalProtocol;
import com.rensatec.elara.domain.integration.enumerated.MessageFormat;
import com.rensatec.elara.domain.integration.enumerated.PhysicalProtocol;
import com.rensatec.elara.domain.integration.message.PhysicalMessage;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarContext;
import com.rensatec.elara.domain.transaction.MonitorizationAuxiliarThreadContext;
import com.rensatec.elara.domain.transaction.Severity;
import com.rensatec.elara.exception.util.ExceptionCode;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.request.Header;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.request.OtmaPgApxRestRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.response.OtmaPgApxRestResponseMessage;
import com.rensatec.elara.logical.service.activator.error.stream.ErrorStream;
import com.rensatec.elara.logical.synchronous.facade.LogicalSynchronousFacade;
import com.rensatec.elara.physical.id.handler.IdHandlerService;
import com.rensatec.elara.support.provisioning.store.TransactionStoreDelegate;
import com.rensatec.elara.support.rest.error.handler.RestErrorHandler;
import com.rensatec.elara.support.security.TransactionSecurity;
import com.rensatec.elara.support.security.channelEnvironmentService.TransactionSecurityChannelEnvironmentService;
import com.rensatec.elara.support.security.deprovisioning.TransactionSecurityDeprovisioning;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What OtmaPGApxWebServiceImpl does for SOAP, for REST: the attachment limits, the transaction
 * store, deprovisioning, channel-environment-service and security checks, in that order, then the
 * logical facade. The HTTP status of the outcome is left in RestErrorHandler for the thread.
 */
public class OtmaPGApxPhysicalCommon {

	private static final Logger LOGGER = LoggerFactory.getLogger(OtmaPGApxPhysicalCommon.class);
	/**
	 * The status recorded once the facade has returned a response.
	 */
	private static final int OK_CODE = 200;

	/**
	 * Every collaborator below comes in through its setter before the first request, and none is
	 * checked for null here.
	 */
	private ConfigurationManager configurationManager;
	private IdHandlerService idHandlerService;
	private LogicalSynchronousFacade logicalSynchronousFacade;
	private TransactionSecurity transactionSecurity;
	private ErrorStream errorStream;
	private TransactionSecurityDeprovisioning transactionSecurityDeprovisioning;
	private TransactionSecurityChannelEnvironmentService transactionSecurityChannelEnvironmentService;
	private TransactionStoreDelegate transactionStoreDelegate;
	private RestErrorHandler restErrorHandler;

	public OtmaPgApxRestResponseMessage servicePhysicalCommonOtmaPGApx(PhysicalProtocol physicalProtocol,
			ExtendedPhysicalProtocol extendedPhysicalProtocol, OtmaPgApxRestRequestMessage message, Map<String, DataHandler> files) {
		// The finally block unsets the monitoring thread context on every exit: refusals, success,
		// and exceptions from the facade or the checks. Without it, a context set by
		// checkTransaction would stay on this pooled thread.
		try {
			Header header = message.getHeader();
			Map<String, byte[]> byteArrayFiles = new HashMap<>();
			// The attachments are checked before the transaction, so a request with too many or
			// too large files is refused without touching the transaction store or security.
			ExceptionCode error = checkNumberAndSizeFiles(files, byteArrayFiles);
			if (error == null) {
				error = checkTransaction(header);
			}
			// The id of the serving thread keys RestErrorHandler, so the status can only be read
			// back on this same thread.
			long threadId = Thread.currentThread().getId();
			if (error != null) {
				LOGGER.error("Transaction {}-{}-{} refused over {}/{}: {}", header.getLogicalTransactionCode(), header.getVersionCode(),
						header.getCountryCode(), physicalProtocol, extendedPhysicalProtocol, error);
				// For example, an inactive transaction is recorded as 404 and an LDAP failure as
				// 503.
				restErrorHandler.setHeaderRestResult(threadId, getHttpStatus(error));
				return errorStream.getJSONObjectOtmaPgApxError(message, Severity.ERROR.getValue(), error.toString(), header.getLanguageCode());
			}
			// The message gets a fresh id from idHandlerService and carries the attachment bytes
			// read above. It is tagged as PG over JSON whatever physical protocol it arrived on.
			PhysicalMessage physicalMessage = new PhysicalMessage(null, physicalProtocol, LogicalProtocol.PG, MessageFormat.JSON, message,
					idHandlerService.createID(), byteArrayFiles, true);
			physicalMessage.setExtendedLogicalProtocol(ExtendedLogicalProtocol.getEnum(header.getHeaderName()));
			// The cast assumes the facade answers PG REST requests with an
			// OtmaPgApxRestResponseMessage body. If the facade throws, this method records no
			// status.
			OtmaPgApxRestResponseMessage response = (OtmaPgApxRestResponseMessage) logicalSynchronousFacade.processingMessage(physicalMessage)
					.getMessageBody();
			restErrorHandler.setHeaderRestResult(threadId, OK_CODE);
			return response;
		} finally {
			MonitorizationAuxiliarThreadContext.unset();
		}
	}

	/** The first check that refuses the transaction, or null when all pass. */
	private ExceptionCode checkTransaction(Header header) {
		// The name has the form code-version-country, for example "TX01", "01" and "ES" give
		// "TX01-01-ES". The transaction store and the deprovisioning list both use this same key.
		String transactionName = header.getLogicalTransactionCode() + "-" + header.getVersionCode() + "-" + header.getCountryCode();
		// The checks run in a fixed order and the first failure is returned: store,
		// deprovisioning, channel/environment/product, then security.
		if (!transactionStoreDelegate.isValidTransaction(transactionName)) {
			return ExceptionCode.INACTIVE_TRANSACTION_ERROR;
		}
		if (transactionSecurityDeprovisioning.isDeprovisioned(transactionName)) {
			return ExceptionCode.TRANSACTION_HAS_NOT_PERMISSIONS;
		}
		// Boolean.valueOf is false for an unset property or any text but "true" (case ignored), so
		// this check is off by default and the service is then not called.
		if (Boolean.valueOf(configurationManager.getProperty("security.channel.environment.service.check.activated"))
				&& !transactionSecurityChannelEnvironmentService.processChannelEnvironmentService(header.getChannelCode(),
						header.getEnvironCode(), header.getProductCode())) {
			return ExceptionCode.CHANNEL_ENVIRONMENT_SERVICE_ERROR;
		}
		// The monitoring context is put on the thread before the security switch is read. When
		// security is off it therefore carries only the initial timestamp, and
		// setShowMonitorizationSecurity is not called.
		MonitorizationAuxiliarContext monitorizationAuxiliarContext = new MonitorizationAuxiliarContext();
		monitorizationAuxiliarContext.setInitialTimestamp(System.currentTimeMillis());
		monitorizationAuxiliarContext.setMethodName(configurationManager.getProperty("monitorization.security.method"));
		monitorizationAuxiliarContext.setUtilityClass(configurationManager.getProperty("monitorization.security.class"));
		monitorizationAuxiliarContext.setArgumentName(configurationManager.getProperty("monitorization.security.params"));
		MonitorizationAuxiliarThreadContext.set(monitorizationAuxiliarContext);
		// The same Boolean.valueOf rule applies: authorization runs only when security.activated
		// is "true".
		if (Boolean.valueOf(configurationManager.getProperty("security.activated"))) {
			AuthorizationResult authorizationResult = transactionSecurity.isAuthorized(header.getLogicalTransactionCode(), header.getUserCode());
			// The final timestamp is taken right after isAuthorized, so the two timestamps bracket
			// the authorization call.
			monitorizationAuxiliarContext.setFinalTimestamp(System.currentTimeMillis());
			monitorizationAuxiliarContext.setShowMonitorizationSecurity(true);
			// Any result other than DENIED or LDAPERROR lets the transaction through.
			if (AuthorizationResult.DENIED.equals(authorizationResult)) {
				return ExceptionCode.SECURITY_ERROR;
			} else if (AuthorizationResult.LDAPERROR.equals(authorizationResult)) {
				return ExceptionCode.SECURITY_LDAP_CONNECTION_ERROR;
			}
		}
		return null;
	}

	/** The attachments, read into byteArrayFiles within the count and total size limits. */
	private ExceptionCode checkNumberAndSizeFiles(Map<String, DataHandler> files, Map<String, byte[]> byteArrayFiles) {
		// A null map means no attachments. It passes, and byteArrayFiles stays empty.
		if (files == null) {
			return null;
		}
		// The count is checked before any stream is opened. The default is 10 files. A non-numeric
		// property makes parseInt throw out of the request.
		if (files.size() > Integer.parseInt(configurationManager.getProperty("multipart.max.number.file", "10"))) {
			return ExceptionCode.MULTIPART_LIMIT_FILES_ERROR;
		}
		// This is one byte budget shared by all attachments together, and the default 20971520 is
		// 20 × 1024 × 1024.
		long left = Long.parseLong(configurationManager.getProperty("multipart.max.weight.file", "20971520"));
		try {
			for (Map.Entry<String, DataHandler> file : files.entrySet()) {
				try (InputStream in = file.getValue().getInputStream()) {
					// Reading at most left + 1 bytes detects an overrun without pulling in the
					// whole stream, and min caps the int cast. Example: with 100 bytes left, a
					// 150-byte file yields 101 bytes, so left becomes -1 and the request is
					// refused. A 100-byte file leaves 0, and any further non-empty file then
					// fails.
					byte[] bytes = in.readNBytes((int) Math.min(left + 1, Integer.MAX_VALUE));
					left -= bytes.length;
					if (left < 0) {
						// Files read before the overrun remain in byteArrayFiles, but the refusal
						// path never uses them.
						return ExceptionCode.MULTIPART_FILES_SIZE_ERROR;
					}
					byteArrayFiles.put(file.getKey(), bytes);
				}
			}
		} catch (IOException e) {
			// An IOException opening, reading or closing any attachment refuses the whole request.
			return ExceptionCode.MULTIPART_FILES_ERROR;
		}
		return null;
	}

	/**
	 * Maps a refusal code to the HTTP status recorded for the thread. Any code not listed,
	 * including the three multipart codes, gives 400.
	 */
	private static int getHttpStatus(ExceptionCode error) {
		switch (error) {
		case INACTIVE_TRANSACTION_ERROR:
			return 404;
		case TRANSACTION_HAS_NOT_PERMISSIONS:
		case CHANNEL_ENVIRONMENT_SERVICE_ERROR:
		case SECURITY_ERROR:
			return 403;
		case SECURITY_LDAP_CONNECTION_ERROR:
			return 503;
		default:
			return 400;
		}
	}

	public void setConfigurationManager(ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	public void setIdHandlerService(IdHandlerService idHandlerService) {
		this.idHandlerService = idHandlerService;
	}

	public void setLogicalSynchronousFacade(LogicalSynchronousFacade logicalSynchronousFacade) {
		this.logicalSynchronousFacade = logicalSynchronousFacade;
	}

	public void setTransactionSecurity(TransactionSecurity transactionSecurity) {
		this.transactionSecurity = transactionSecurity;
	}

	public void setErrorStream(ErrorStream errorStream) {
		this.errorStream = errorStream;
	}

	public void setTransactionSecurityDeprovisioning(TransactionSecurityDeprovisioning transactionSecurityDeprovisioning) {
		this.transactionSecurityDeprovisioning = transactionSecurityDeprovisioning;
	}

	public void setTransactionSecurityChannelEnvironmentService(
			TransactionSecurityChannelEnvironmentService transactionSecurityChannelEnvironmentService) {
		this.transactionSecurityChannelEnvironmentService = transactionSecurityChannelEnvironmentService;
	}

	public void setTransactionStoreDelegate(TransactionStoreDelegate transactionStoreDelegate) {
		this.transactionStoreDelegate = transactionStoreDelegate;
	}

	public void setRestErrorHandler(RestErrorHandler restErrorHandler) {
		this.restErrorHandler = restErrorHandler;
	}
}

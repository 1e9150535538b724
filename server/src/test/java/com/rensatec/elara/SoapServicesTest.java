/*
 * Calls the six SOAP services over localhost through CXF client proxies with Aegis data binding,
 * each built by client at /services/ plus the service interface's simple name. Every request gets
 * the same header from request, varying only the transaction code and user, with the input name
 * Ana. Success is checked as return code OK with the greeting, refusal as ERROR with the first
 * message code. Tests switch security, directory and attachment limits through system properties,
 * cleared by resetSettings after each test, and checks runs one fixed sequence of refusals against
 * any service passed in as a function.
 */
package com.rensatec.elara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rensatec.elara.integration.domain.common.RequestHeader;
import com.rensatec.elara.integration.domain.common.RequestMessage;
import com.rensatec.elara.integration.domain.common.ResponseMessage;
import com.rensatec.elara.integration.domain.generic.request.GenericMessageRequest;
import com.rensatec.elara.integration.domain.otma.pg.apx.request.OtmaPgApxRequestMessage;
import com.rensatec.elara.integration.domain.otma.pg.request.OtmaPGRequestMessage;
import com.rensatec.elara.integration.domain.otma.request.OtmaRequestMessage;
import com.rensatec.elara.integration.domain.ps9.request.PS9MessageRequest;
import com.rensatec.elara.integration.logical.utilities.parser.xml.request.MessageRequest;
import com.rensatec.elara.integration.physical.protocol.ws.ConnectorWebService;
import com.rensatec.elara.integration.physical.protocol.ws.GenericWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaPGApxWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaPGWebService;
import com.rensatec.elara.integration.physical.protocol.ws.OtmaWebService;
import com.rensatec.elara.integration.physical.protocol.ws.PS9WebService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.activation.DataHandler;

import org.apache.cxf.aegis.databinding.AegisDatabinding;
import org.apache.cxf.frontend.ClientProxyFactoryBean;
import org.junit.After;
import org.junit.Test;

/** The six SOAP services, called over localhost as a client of the started server. */
public class SoapServicesTest {

	/**
	 * security.channel.environment.service.allowed is not listed, so checks clears it itself.
	 */
	private static final String[] SETTINGS = { "security.activated", "security.channel.environment.service.check.activated",
			"security.deprovisioned.transactions", "multipart.max.number.file", "multipart.max.weight.file",
			"directory.available" };

	@After
	public void resetSettings() {
		for (String setting : SETTINGS) {
			System.clearProperty(setting);
		}
	}

	@Test
	public void eachServiceRunsTheTransactionOnItsInput() {
		// The empty second argument to client adds no query; each service has its own operation
		// name but takes the same header and data.
		assertGreeting(client(ConnectorWebService.class, "").serviceXaqXml(request(new MessageRequest(), "KTXN0001", "user1")));
		assertGreeting(client(GenericWebService.class, "").serviceGenericXml(request(new GenericMessageRequest(), "KTXN0001", "user1")));
		assertGreeting(client(OtmaWebService.class, "").serviceOtmaXml(request(new OtmaRequestMessage(), "KTXN0001", "user1")));
		assertGreeting(client(OtmaPGWebService.class, "").serviceOtmaPGXml(request(new OtmaPGRequestMessage(), "KTXN0001", "user1")));
		assertGreeting(client(PS9WebService.class, "").servicePs9Xml(request(new PS9MessageRequest(), "KTXN0001", "user1")));
		// A null file map makes apx call the one-argument operation, sending no attachments.
		assertGreeting(apx(request(new OtmaPgApxRequestMessage(), "KTXN0001", "user1"), null));
	}

	@Test
	public void filesReachTheTransaction() {
		// The connector takes one attachment as a second argument; the counts come back as strings
		// in the data map, here 1 file of 4 bytes.
		ResponseMessage xaq = client(ConnectorWebService.class, "").serviceXaqXml(
				request(new MessageRequest(), "KTXN0001", "user1"), new DataHandler("abcd", "text/plain"));
		assertEquals("1", xaq.getData().get("fileCount"));
		assertEquals("4", xaq.getData().get("fileBytes"));
		// Two attachments of 3 bytes each give 6.
		ResponseMessage apx = apx(request(new OtmaPgApxRequestMessage(), "KTXN0001", "user1"), files(2));
		assertEquals("2", apx.getData().get("fileCount"));
		assertEquals("6", apx.getData().get("fileBytes"));
	}

	@Test
	public void attachmentsOverTheLimitsAreRefused() {
		OtmaPgApxRequestMessage request = request(new OtmaPgApxRequestMessage(), "KTXN0001", "user1");
		// Two files at a limit of 2 pass, three are refused.
		System.setProperty("multipart.max.number.file", "2");
		assertGreeting(apx(request, files(2)));
		assertError("MULTIPART_LIMIT_FILES_ERROR", apx(request, files(3)));
		// The count limit of 2 still holds, so two 3-byte files are now refused only by weight, 6
		// against 5.
		System.setProperty("multipart.max.weight.file", "5");
		assertError("MULTIPART_FILES_SIZE_ERROR", apx(request, files(2)));
	}

	@Test
	public void pingRunsNothing() {
		// The test expects a null response even for the code UNKNOWN when isPing=true is on the
		// address.
		assertNull(client(OtmaPGApxWebService.class, "?isPing=true").serviceOtmaPGApxXml(
				request(new OtmaPgApxRequestMessage(), "UNKNOWN", "user1")));
	}

	@Test
	public void transactionChecksRefuseTheRequest() {
		// The connector is called without attachments and the APX service with one file, so the
		// same checks are covered with and without attachments.
		checks(message -> client(ConnectorWebService.class, "").serviceXaqXml(request(new MessageRequest(), message.code, message.user)));
		checks(message -> apx(request(new OtmaPgApxRequestMessage(), message.code, message.user), files(1)));
	}

	/**
	 * Order matters: each step clears the property that would refuse the next one. The final
	 * resetSettings is needed because checks runs twice within one test, before the After method.
	 */
	private void checks(Function<Call, ResponseMessage> service) {
		assertError("INACTIVE_TRANSACTION_ERROR", service.apply(new Call("KTXN9999", "user1")));
		System.setProperty("security.deprovisioned.transactions", "KTXN0001-01-ES");
		assertError("TRANSACTION_HAS_NOT_PERMISSIONS", service.apply(new Call("KTXN0001", "user1")));
		System.clearProperty("security.deprovisioned.transactions");
		System.setProperty("security.channel.environment.service.check.activated", "true");
		// With the check on but no allowed list set, the request is expected to pass.
		assertGreeting(service.apply(new Call("KTXN0001", "user1")));
		System.setProperty("security.channel.environment.service.allowed", "02/01/01");
		assertError("CHANNEL_ENVIRONMENT_SERVICE_ERROR", service.apply(new Call("KTXN0001", "user1")));
		System.clearProperty("security.channel.environment.service.allowed");
		System.setProperty("security.activated", "true");
		assertGreeting(service.apply(new Call("KTXN0001", "user1")));
		// user2 is not among the directory stub's default users, so security refuses it.
		assertError("SECURITY_ERROR", service.apply(new Call("KTXN0001", "user2")));
		System.setProperty("directory.available", "false");
		assertError("SECURITY_LDAP_CONNECTION_ERROR", service.apply(new Call("KTXN0001", "user1")));
		resetSettings();
	}

	/**
	 * Chooses between the one- and two-argument APX operations by whether a file map is given.
	 */
	private static ResponseMessage apx(OtmaPgApxRequestMessage request, Map<String, DataHandler> files) {
		OtmaPGApxWebService service = client(OtmaPGApxWebService.class, "");
		return files == null ? service.serviceOtmaPGApxXml(request) : service.serviceOtmaPGApxXml(request, files);
	}

	/**
	 * Entries file0, file1 and so on, each the 3 bytes of abc.
	 */
	private static Map<String, DataHandler> files(int count) {
		Map<String, DataHandler> files = new HashMap<>();
		for (int i = 0; i < count; i++) {
			files.put("file" + i, new DataHandler("abc", "text/plain"));
		}
		return files;
	}

	/**
	 * Fills the header in place and returns the same message, typed as the caller's subclass so it
	 * fits that service's operation.
	 */
	private static <T extends RequestMessage> T request(T message, String code, String user) {
		RequestHeader header = new RequestHeader();
		header.setLogicalTransactionCode(code);
		header.setVersionCode("01");
		header.setCountryCode("ES");
		header.setChannelCode("01");
		header.setEnvironCode("01");
		header.setProductCode("01");
		header.setUserCode(user);
		header.setLanguageCode("en");
		header.setHeaderName("APX");
		message.setHeader(header);
		message.setData(Collections.singletonMap("name", "Ana"));
		return message;
	}

	private static void assertGreeting(ResponseMessage response) {
		assertEquals("OK", response.getHeader().getReturnCode());
		assertEquals("Hello Ana", response.getData().get("greeting"));
	}

	private static void assertError(String code, ResponseMessage response) {
		assertEquals("ERROR", response.getHeader().getReturnCode());
		// Only the first message is checked.
		assertEquals(code, response.getMessages().get(0).getCode());
	}

	/**
	 * A new proxy is built for each call; the query is appended after the interface's simple name,
	 * e.g. OtmaPGApxWebService?isPing=true.
	 */
	static <T> T client(Class<T> service, String query) {
		ClientProxyFactoryBean factory = new ClientProxyFactoryBean();
		factory.setServiceClass(service);
		factory.setAddress(TestServer.address() + "/services/" + service.getSimpleName() + query);
		factory.setDataBinding(new AegisDatabinding());
		return service.cast(factory.create());
	}

	/**
	 * Transaction code and user passed to the service function in checks.
	 */
	private static final class Call {
		final String code;
		final String user;

		Call(String code, String user) {
			this.code = code;
			this.user = user;
		}
	}
}

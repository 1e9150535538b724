/*
 * Drives the server's /rest endpoint over HTTP at the localhost address from TestServer. post
 * builds each request with the same routing headers, varying only the transaction code, query,
 * Accept, Content-Type and body. Tests send transaction KTXN0001 or the unknown KTXN9999 as JSON
 * or multipart bodies. They flip system properties to switch security checks, directory
 * availability and multipart limits, and expect each refusal as a status code, an ERROR
 * return-code header and an error code in the body. resetSettings clears those properties after
 * every test, and some tests also call it midway.
 */
package com.rensatec.elara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Test;

/** The REST service, called over localhost as a client of the started server. */
public class RestServiceTest {

	/**
	 * Separator shared by multipart(), part() and the Content-Type header of the multipart posts;
	 * all three must agree for the body to be split into parts.
	 */
	private static final String BOUNDARY = "part-boundary";
	/**
	 * Matched as a substring, so other output fields and their order do not affect the checks.
	 */
	private static final String GREETING = "\"greeting\":\"Hello Ana\"";

	/**
	 * System properties are JVM-wide and the server is started only once, so each property a test
	 * sets must be listed here or it would leak into later tests.
	 */
	@After
	public void resetSettings() {
		for (String setting : new String[] { "security.activated", "security.deprovisioned.transactions",
				"security.channel.environment.service.check.activated", "directory.available", "multipart.max.number.file",
				"multipart.max.weight.file" }) {
			System.clearProperty(setting);
		}
	}

	@Test
	public void jsonRequestRunsTheTransactionWithItsHeaders() throws Exception {
		// post takes transaction, query, Accept, Content-Type and body; sequence-id 42 is sent by
		// post and expected back unchanged.
		HttpResponse<String> response = post("KTXN0001", "", "application/json", "application/json", "{\"name\":\"Ana\"}");
		assertEquals(200, response.statusCode());
		assertTrue(response.body(), response.body().contains(GREETING));
		assertEquals("OK", response.headers().firstValue("return-code").get());
		assertEquals("42", response.headers().firstValue("sequence-id").get());
		assertEquals("JSON", response.headers().firstValue("output-data-type").get());
		// A null Accept leaves the header out entirely, and a JSON greeting is still expected.
		HttpResponse<String> noAccept = post("KTXN0001", "", null, "application/json", "{\"name\":\"Ana\"}");
		assertEquals(200, noAccept.statusCode());
		assertTrue(noAccept.body(), noAccept.body().contains(GREETING));
		// With isPing=true the test expects status 200 but an empty body even for a real input.
		HttpResponse<String> ping = post("KTXN0001", "?isPing=true", "application/json", "application/json", "{}");
		assertEquals(200, ping.statusCode());
		assertEquals("", ping.body());
	}

	@Test
	public void multipartRequestCarriesFilesInAndOut() throws Exception {
		// A request part plus two text files of 5 and 6 bytes, so the transaction should count 2
		// files and 11 bytes.
		String parts = multipart(true, "hello", "world!");
		HttpResponse<String> response = post("KTXN0001", "", "multipart/form-data", "multipart/form-data; boundary=" + BOUNDARY, parts);
		assertEquals(200, response.statusCode());
		String body = response.body();
		assertTrue(body, body.contains("\"fileCount\":2") && body.contains("\"fileBytes\":11"));
		// The reply is multipart too: the JSON part with Content-ID response must come before the
		// returned files, which come back upper-cased.
		assertTrue(body, body.indexOf("Content-ID: <response>") < body.indexOf("HELLO"));
		assertTrue(body, body.contains("WORLD!"));
		// Same multipart body but an Accept of only application/json, which the test expects to be
		// refused with 400.
		HttpResponse<String> jsonOnly = post("KTXN0001", "", "application/json", "multipart/form-data; boundary=" + BOUNDARY, parts);
		assertEquals(400, jsonOnly.statusCode());
		assertTrue(jsonOnly.body().contains("MULTIPART_FILES_ERROR"));
		// A multipart body with a file but no request part is also expected to get 400.
		assertEquals(400, post("KTXN0001", "", "application/json", "multipart/form-data; boundary=" + BOUNDARY,
				multipart(false, "hello")).statusCode());
	}

	@Test
	public void refusedTransactionsGetTheirStatusAndErrorBody() throws Exception {
		// No transaction answers to KTXN9999, so it is expected to get 404.
		assertRefused(404, "INACTIVE_TRANSACTION_ERROR", "KTXN9999");
		// The deprovisioned entry uses code-version-country, matching the headers post sends.
		System.setProperty("security.deprovisioned.transactions", "KTXN0001-01-ES");
		assertRefused(403, "TRANSACTION_HAS_NOT_PERMISSIONS", "KTXN0001");
		// Cleared midway so the deprovisioning does not also refuse the channel check below.
		resetSettings();
		System.setProperty("security.channel.environment.service.check.activated", "true");
		// post sends channel, environ and product 01, so an allowed triple of 02/01/01 does not
		// match.
		System.setProperty("security.channel.environment.service.allowed", "02/01/01");
		assertRefused(403, "CHANNEL_ENVIRONMENT_SERVICE_ERROR", "KTXN0001");
		System.clearProperty("security.channel.environment.service.allowed");
		// user1 is among the directory stub's default users, so with security on the request still
		// succeeds.
		System.setProperty("security.activated", "true");
		assertEquals(200, post("KTXN0001", "", "application/json", "application/json", "{\"name\":\"Ana\"}").statusCode());
		// The directory stub then reports LDAPERROR, expected here as 503.
		System.setProperty("directory.available", "false");
		assertRefused(503, "SECURITY_LDAP_CONNECTION_ERROR", "KTXN0001");
		resetSettings();
		// A limit of one file against a body carrying two.
		System.setProperty("multipart.max.number.file", "1");
		HttpResponse<String> tooMany = post("KTXN0001", "", "application/json", "multipart/form-data; boundary=" + BOUNDARY,
				multipart(true, "a", "b"));
		assertEquals(400, tooMany.statusCode());
		assertTrue(tooMany.body().contains("MULTIPART_LIMIT_FILES_ERROR"));
		// Two 3-byte files now pass the count limit but together hold 6 bytes, over the weight
		// setting of 5.
		System.setProperty("multipart.max.number.file", "2");
		System.setProperty("multipart.max.weight.file", "5");
		HttpResponse<String> tooBig = post("KTXN0001", "", "application/json", "multipart/form-data; boundary=" + BOUNDARY,
				multipart(true, "abc", "def"));
		assertTrue(tooBig.body().contains("MULTIPART_FILES_SIZE_ERROR"));
	}

	@Test
	public void modelDescribesTheTransactionInRaml() throws Exception {
		// Path segments are code, version and country, the three parts of the transaction name
		// KTXN0001-01-ES.
		HttpResponse<String> raml = get("/model/raml/KTXN0001/01/ES");
		assertEquals(200, raml.statusCode());
		assertTrue(raml.body(), raml.body().startsWith("#%RAML 1.0") && raml.body().contains("name: string")
				&& raml.body().contains("greeting: string"));
		HttpResponse<String> unknown = get("/model/raml/KTXN9999/01/ES");
		assertEquals(404, unknown.statusCode());
		assertEquals("{\"error\":\"Transaction not found\"}", unknown.body());
		// Only the RAML model is served; the JSON model is expected to answer 501.
		assertEquals(501, get("/model/json/KTXN0001/01/ES").statusCode());
	}

	@Test
	public void malformedJsonGetsTheParseErrorBody() throws Exception {
		// A backslash stands where a value should be, so JSON parsing fails.
		HttpResponse<String> response = post("KTXN0001", "", "application/json", "application/json", "{\"name\":\\}");
		assertEquals(400, response.statusCode());
		assertTrue(response.body(), response.body().startsWith("{\"messages\":[{\"code\":\"400\""));
		// The backslash appears doubled because the parser's message is escaped inside a JSON
		// string.
		assertTrue(response.body(), response.body().contains("Unexpected character ('\\\\' (code 92))"));
	}

	/**
	 * Sends the standard Ana request for the given transaction and checks status, the ERROR
	 * return-code header and the quoted error code in the body.
	 */
	private static void assertRefused(int status, String code, String transaction) throws Exception {
		HttpResponse<String> response = post(transaction, "", "application/json", "application/json", "{\"name\":\"Ana\"}");
		assertEquals(status, response.statusCode());
		assertEquals("ERROR", response.headers().firstValue("return-code").get());
		assertTrue(response.body(), response.body().contains("\"code\":\"" + code + "\""));
	}

	/**
	 * Builds the optional request part with the JSON input, then one text part per file named
	 * file0, file1 and so on, closed by the final boundary with trailing dashes.
	 */
	private static String multipart(boolean withRequest, String... files) {
		StringBuilder body = new StringBuilder();
		if (withRequest) {
			body.append(part("request", "application/json", "{\"name\":\"Ana\"}"));
		}
		for (int i = 0; i < files.length; i++) {
			body.append(part("file" + i, "text/plain", files[i]));
		}
		return body.append("--").append(BOUNDARY).append("--\r\n").toString();
	}

	private static String part(String id, String type, String content) {
		// The blank line ends the part headers; the CRLF after the content ends the part before
		// the next boundary line.
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + id + "\"\r\nContent-ID: <" + id + ">\r\nContent-Type: "
				+ type + "\r\n\r\n" + content + "\r\n";
	}

	private static HttpResponse<String> post(String transaction, String query, String accept, String type, String body)
			throws Exception {
		// The query is appended directly after /rest, so it must be empty or start with a question
		// mark.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.address() + "/rest" + query))
				.header("logical-transaction-code", transaction).header("version-code", "01").header("country-code", "ES")
				.header("channel-code", "01").header("environ-code", "01").header("product-code", "01")
				.header("user-code", "user1").header("language-code", "en").header("sequence-id", "42")
				.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
		if (accept != null) {
			request.header("Accept", accept);
		}
		// A new client per call; the body is read as a String whatever the status.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> get(String path) throws Exception {
		// Sent with none of the routing headers.
		HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.address() + "/rest" + path)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}
}

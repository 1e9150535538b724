/*
 * Builds, for one deployed transaction, a nested map shaped like a RAML document. The document has
 * a title, a JSON media type and one POST resource at "/". The request and 200-response bodies
 * list the transaction's input and output fields.
 */
package com.rensatec.elara.raml;

import com.rensatec.elara.support.provisioning.store.Transaction;
import com.rensatec.elara.support.provisioning.store.TransactionStoreDelegate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The RAML model of a deployed transaction: its JSON input and output fields. */
public class RamlGenerator {

	private static final String JSON = "application/json";

	private TransactionStoreDelegate transactionStoreDelegate;

	/**
	 * @throws com.rensatec.elara.exception.architecture.hierarchy.BundleTransactionException when
	 *             the transaction is not deployed
	 */
	public Map<String, Object> getRamlMapOfTransaction(String code, String version, String country) {
		// The key uses the same code-version-country form as the request checks, for example
		// "TX01-01-ES".
		Transaction transaction = transactionStoreDelegate.getTransaction(code + "-" + version + "-" + country);
		Map<String, Object> post = new LinkedHashMap<>();
		post.put("body", Map.of(JSON, Map.of("properties", properties(transaction.getInputFields()))));
		// The response key is the Integer 200, not a string.
		post.put("responses", Map.of(200, Map.of("body", Map.of(JSON, Map.of("properties", properties(transaction.getOutputFields()))))));
		// LinkedHashMap keeps title, mediaType and "/" in insertion order in the output.
		Map<String, Object> raml = new LinkedHashMap<>();
		raml.put("title", transaction.getName());
		raml.put("mediaType", JSON);
		raml.put("/", Map.of("post", post));
		return raml;
	}

	private static Map<String, String> properties(List<String> fields) {
		Map<String, String> properties = new LinkedHashMap<>();
		// Every field is typed "string", and a repeated field name collapses into one key.
		fields.forEach(field -> properties.put(field, "string"));
		return properties;
	}

	public void setTransactionStoreDelegate(TransactionStoreDelegate transactionStoreDelegate) {
		this.transactionStoreDelegate = transactionStoreDelegate;
	}
}

/*
 * Loads the PG header field definitions once, at construction, from a classpath properties
 * resource. Each group key holds comma-separated field names, and each name is wrapped in the
 * nested type of its group. The request, response and extended-header holders are built in the
 * constructor, and the getters return those same instances on every call.
 */
package com.rensatec.elara.logical.provisioning.parser;

import com.rensatec.elara.logical.provisioning.parser.extendedheader.ExtendedHeaderFieldRequest;
import com.rensatec.elara.logical.provisioning.parser.pg.PGDataFieldRequest;
import com.rensatec.elara.logical.provisioning.parser.pg.PGDataFieldResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/** The header field definitions of the PG messages, read from pg-data-fields.properties. */
public class DataFieldCreator {

	/**
	 * The leading slash makes the path absolute from the classpath root instead of relative to
	 * this package.
	 */
	private static final String DATA_FILE = "/pg-data-fields.properties";

	private final Properties fields = new Properties();
	private final PGDataFieldRequest pgDataFieldRequest;
	private final PGDataFieldResponse pgDataFieldResponse;
	private final ExtendedHeaderFieldRequest extendedHeaderFieldRequest;

	public DataFieldCreator() {
		// getResourceAsStream returns null when the resource is absent, and Properties.load then
		// throws NullPointerException rather than the UncheckedIOException below.
		try (InputStream in = DataFieldCreator.class.getResourceAsStream(DATA_FILE)) {
			fields.load(in);
		} catch (IOException e) {
			// Wrapping keeps the constructor free of checked exceptions. A read failure still
			// aborts construction.
			throw new UncheckedIOException("Cannot read " + DATA_FILE, e);
		}
		// Each group key is paired with the constructor of the matching nested type, so a name
		// under "request.IdTxn" becomes a PGDataFieldRequest.IdTxn.
		pgDataFieldRequest = new PGDataFieldRequest(fields("request.GenHeader", PGDataFieldRequest.GenHeader::new),
				fields("request.IdTxn", PGDataFieldRequest.IdTxn::new), fields("request.TxnOrigin", PGDataFieldRequest.TxnOrigin::new),
				fields("request.TxnAuth", PGDataFieldRequest.TxnAuth::new), fields("request.TxnClient", PGDataFieldRequest.TxnClient::new),
				fields("request.TxnOperation", PGDataFieldRequest.TxnOperation::new));
		pgDataFieldResponse = new PGDataFieldResponse(fields("response.GenHeader", PGDataFieldResponse.GenHeader::new),
				fields("response.IdTxn", PGDataFieldResponse.IdTxn::new), fields("response.TxnOrigin", PGDataFieldResponse.TxnOrigin::new),
				fields("response.TxnAuth", PGDataFieldResponse.TxnAuth::new), fields("response.TxnClient", PGDataFieldResponse.TxnClient::new),
				fields("response.TxnOperation", PGDataFieldResponse.TxnOperation::new),
				fields("response.Status", PGDataFieldResponse.Status::new));
		extendedHeaderFieldRequest = new ExtendedHeaderFieldRequest(fields("extended.GenHeader", ExtendedHeaderFieldRequest.GenHeader::new));
	}

	/** The fields of one group, listed comma separated under its key. */
	private <T> List<T> fields(String group, Function<String, T> field) {
		List<T> list = new ArrayList<>();
		// A missing key gives "", whose single empty piece is skipped, so the group is an empty
		// list, never null. "a, b,,c" gives a, b and c in file order.
		for (String name : fields.getProperty(group, "").split(",")) {
			if (!name.trim().isEmpty()) {
				list.add(field.apply(name.trim()));
			}
		}
		return list;
	}

	public PGDataFieldRequest getPGDataFieldRequest() {
		return pgDataFieldRequest;
	}

	public PGDataFieldResponse getPGDataFieldResponse() {
		return pgDataFieldResponse;
	}

	public ExtendedHeaderFieldRequest getExtendedHeaderFieldRequest() {
		return extendedHeaderFieldRequest;
	}
}

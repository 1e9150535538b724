/*
 * Holds a PG request's header field definitions as six lists, one per header group. Each group has
 * its own DataField subtype, so a list of one group cannot be passed where another is expected.
 * PGDataFieldResponse adds a status group on top of these.
 */
package com.rensatec.elara.logical.provisioning.parser.pg;

import com.rensatec.elara.logical.provisioning.parser.DataField;

import java.util.List;

/** The header fields of a PG request, by group. */
public class PGDataFieldRequest {

	private final List<GenHeader> genHeader;
	private final List<IdTxn> idTxn;
	private final List<TxnOrigin> txnOrigin;
	private final List<TxnAuth> txnAuth;
	private final List<TxnClient> txnClient;
	private final List<TxnOperation> txnOperation;

	/**
	 * The lists are stored as passed, with no copy or null check, so the getters expose the
	 * caller's lists.
	 */
	public PGDataFieldRequest(List<GenHeader> genHeader, List<IdTxn> idTxn, List<TxnOrigin> txnOrigin, List<TxnAuth> txnAuth,
			List<TxnClient> txnClient, List<TxnOperation> txnOperation) {
		this.genHeader = genHeader;
		this.idTxn = idTxn;
		this.txnOrigin = txnOrigin;
		this.txnAuth = txnAuth;
		this.txnClient = txnClient;
		this.txnOperation = txnOperation;
	}

	public List<GenHeader> getGenHeader() {
		return genHeader;
	}

	public List<IdTxn> getIdTxn() {
		return idTxn;
	}

	public List<TxnOrigin> getTxnOrigin() {
		return txnOrigin;
	}

	public List<TxnAuth> getTxnAuth() {
		return txnAuth;
	}

	public List<TxnClient> getTxnClient() {
		return txnClient;
	}

	public List<TxnOperation> getTxnOperation() {
		return txnOperation;
	}

	/**
	 * The nested types add nothing to DataField; only their type tells which header group a field
	 * belongs to.
	 */
	public static class GenHeader extends DataField {
		public GenHeader(String name) {
			super(name);
		}
	}

	public static class IdTxn extends DataField {
		public IdTxn(String name) {
			super(name);
		}
	}

	public static class TxnOrigin extends DataField {
		public TxnOrigin(String name) {
			super(name);
		}
	}

	public static class TxnAuth extends DataField {
		public TxnAuth(String name) {
			super(name);
		}
	}

	public static class TxnClient extends DataField {
		public TxnClient(String name) {
			super(name);
		}
	}

	public static class TxnOperation extends DataField {
		public TxnOperation(String name) {
			super(name);
		}
	}
}

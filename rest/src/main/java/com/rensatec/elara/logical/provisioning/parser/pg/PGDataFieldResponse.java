package com.rensatec.elara.logical.provisioning.parser.pg;

import com.rensatec.elara.logical.provisioning.parser.DataField;

import java.util.List;

/** The header fields of a PG response, by group: those of a request, and the status. */
public class PGDataFieldResponse extends PGDataFieldRequest {

	private final List<Status> status;

	public PGDataFieldResponse(List<GenHeader> genHeader, List<IdTxn> idTxn, List<TxnOrigin> txnOrigin, List<TxnAuth> txnAuth,
			List<TxnClient> txnClient, List<TxnOperation> txnOperation, List<Status> status) {
		super(genHeader, idTxn, txnOrigin, txnAuth, txnClient, txnOperation);
		this.status = status;
	}

	public List<Status> getStatus() {
		return status;
	}

	public static class Status extends DataField {
		public Status(String name) {
			super(name);
		}
	}
}

package com.rensatec.elara.exception.architecture.hierarchy;

/** A transaction that is not deployed in this program was asked for. */
public class BundleTransactionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BundleTransactionException(final String message) {
        super(message);
    }
}

/*
 * Builds a name-to-transaction map once, in the constructor, from every Transaction provider that
 * ServiceLoader finds, and then only reads it; lookups use the CODE-VERSION-COUNTRY name each
 * transaction reports.
 */
package com.rensatec.elara.support.provisioning.store;

import com.rensatec.elara.exception.architecture.hierarchy.BundleTransactionException;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

/** The transactions deployed in this program, found on the classpath when it starts. */
public class TransactionStoreDelegate {

    private final Map<String, Transaction> transactions = new HashMap<>();

    public TransactionStoreDelegate() {
        for (final Transaction transaction : ServiceLoader.load(Transaction.class)) {
            // When two providers report the same name, only the one ServiceLoader returned last is
            // kept.
            transactions.put(transaction.getName(), transaction);
        }
    }

    /** Whether CODE-VERSION-COUNTRY is deployed. */
    public boolean isValidTransaction(final String transactionName) {
        return transactions.containsKey(transactionName);
    }

    public Transaction getTransaction(final String transactionName) {
        final Transaction transaction = transactions.get(transactionName);
        // Unlike isValidTransaction, which answers false, this turns an unknown name into an
        // exception.
        if (transaction == null) {
            throw new BundleTransactionException("Transaction not deployed: " + transactionName);
        }
        return transaction;
    }
}

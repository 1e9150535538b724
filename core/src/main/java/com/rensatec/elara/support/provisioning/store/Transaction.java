package com.rensatec.elara.support.provisioning.store;

import java.util.List;
import java.util.Map;

/**
 * A transaction deployed in this program. Transactions are plug-ins: each names its class in
 * META-INF/services/com.rensatec.elara.support.provisioning.store.Transaction on the classpath.
 */
public interface Transaction {

    /** CODE-VERSION-COUNTRY, for example KTXN0001-01-ES. */
    String getName();

    List<String> getInputFields();

    List<String> getOutputFields();

    /**
     * Runs the transaction on the input data and the files that came with it (never null), and
     * returns the output data; output files go into outputFiles.
     */
    Map<String, Object> execute(Map<String, Object> input, Map<String, byte[]> files, Map<String, byte[]> outputFiles);
}

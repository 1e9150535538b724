package com.rensatec.elara.domain.transaction;

/** Outcome of a transaction; its value is the return code of the response. */
public enum Severity {
    OK("OK"), WARN("WARN"), ERROR("ERROR");

    private final String value;

    Severity(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

package com.rensatec.elara.integration.domain.common;

/** Header of a response: its return code, a Severity value. */
public class ResponseHeader {

    private String returnCode;

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(final String returnCode) {
        this.returnCode = returnCode;
    }
}

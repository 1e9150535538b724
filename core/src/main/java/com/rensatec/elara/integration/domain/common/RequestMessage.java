package com.rensatec.elara.integration.domain.common;

import java.util.Map;

/** Base of the SOAP requests: the header and the transaction's input data. */
public class RequestMessage {

    private RequestHeader header;
    private Map<String, String> data;

    public RequestHeader getHeader() {
        return header;
    }

    public void setHeader(final RequestHeader header) {
        this.header = header;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(final Map<String, String> data) {
        this.data = data;
    }
}

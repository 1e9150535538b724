package com.rensatec.elara.integration.domain.otma.pg.apx.rest.request;

import java.util.Map;

/** PG REST request: the header from the HTTP headers and the JSON body, the transaction's input. */
public class OtmaPgApxRestRequestMessage {

    private Header header;
    private Map<String, Object> body;

    public Header getHeader() {
        return header;
    }

    public void setHeader(final Header header) {
        this.header = header;
    }

    public Map<String, Object> getBody() {
        return body;
    }

    public void setBody(final Map<String, Object> body) {
        this.body = body;
    }
}

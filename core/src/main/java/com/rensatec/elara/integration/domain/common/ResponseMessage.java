/*
 * Common shape of the SOAP responses, with one subclass per logical protocol. The facade fills
 * header and data on success, while ErrorStream fills header and messages and leaves data null.
 */
package com.rensatec.elara.integration.domain.common;

import java.util.List;
import java.util.Map;

/** Base of the SOAP responses: the header, the transaction's output data and the error messages. */
public class ResponseMessage {

    private ResponseHeader header;
    /**
     * Values are text, because the facade turns each transaction output value into a String before
     * storing it.
     */
    private Map<String, String> data;
    private List<ErrorMessage> messages;

    public ResponseHeader getHeader() {
        return header;
    }

    public void setHeader(final ResponseHeader header) {
        this.header = header;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(final Map<String, String> data) {
        this.data = data;
    }

    public List<ErrorMessage> getMessages() {
        return messages;
    }

    public void setMessages(final List<ErrorMessage> messages) {
        this.messages = messages;
    }
}

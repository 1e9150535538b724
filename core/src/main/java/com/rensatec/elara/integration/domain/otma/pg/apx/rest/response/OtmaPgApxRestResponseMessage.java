/*
 * Carries the answer of a REST PG call; unlike ResponseMessage it keeps the transaction output
 * values as objects and adds the output files the transaction wrote.
 */
package com.rensatec.elara.integration.domain.otma.pg.apx.rest.response;

import com.rensatec.elara.integration.domain.common.ErrorMessage;
import com.rensatec.elara.integration.domain.otma.pg.apx.rest.request.Header;

import java.util.List;
import java.util.Map;

/** PG REST response: the header, the transaction's output data, the error messages and the output files. */
public class OtmaPgApxRestResponseMessage {

    /**
     * The request's own Header object is reused here, so fields set on it, such as the return
     * code, reach the response too.
     */
    private Header header;
    private Map<String, Object> data;
    private List<ErrorMessage> messages;
    /**
     * Null in error responses from ErrorStream; on success the facade always sets it, empty when
     * no file was written.
     */
    private Map<String, byte[]> files;

    public Header getHeader() {
        return header;
    }

    public void setHeader(final Header header) {
        this.header = header;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(final Map<String, Object> data) {
        this.data = data;
    }

    public List<ErrorMessage> getMessages() {
        return messages;
    }

    public void setMessages(final List<ErrorMessage> messages) {
        this.messages = messages;
    }

    public Map<String, byte[]> getFiles() {
        return files;
    }

    public void setFiles(final Map<String, byte[]> files) {
        this.files = files;
    }
}

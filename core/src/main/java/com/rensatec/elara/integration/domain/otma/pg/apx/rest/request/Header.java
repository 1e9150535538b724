package com.rensatec.elara.integration.domain.otma.pg.apx.rest.request;

import com.rensatec.elara.integration.domain.common.RequestHeader;

/**
 * Header of the PG REST messages: the request fields come from the HTTP headers, and the response
 * fields go back as HTTP headers (see pg-data-fields.properties).
 */
public class Header extends RequestHeader {

    private String sequenceID;
    private String returnCode;
    private String outPutDataType;

    public String getSequenceID() {
        return sequenceID;
    }

    public void setSequenceID(final String sequenceID) {
        this.sequenceID = sequenceID;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(final String returnCode) {
        this.returnCode = returnCode;
    }

    public String getOutPutDataType() {
        return outPutDataType;
    }

    public void setOutPutDataType(final String outPutDataType) {
        this.outPutDataType = outPutDataType;
    }
}

/*
 * Plain holder of the request header fields; the facade reads only the first three, joining them
 * with hyphens to find the transaction.
 */
package com.rensatec.elara.integration.domain.common;

/** Header of a request: which transaction to run, for whom and from where. */
public class RequestHeader {

    /**
     * First part of the transaction key CODE-VERSION-COUNTRY: with versionCode 01 and countryCode
     * ES, KTXN0001 becomes KTXN0001-01-ES. A null part is concatenated as the text null, which
     * finds no deployed transaction.
     */
    private String logicalTransactionCode;
    /**
     * Second part of the key; it is kept as text, so a leading zero as in 01 survives.
     */
    private String versionCode;
    private String countryCode;
    private String channelCode;
    private String environCode;
    private String productCode;
    private String userCode;
    private String languageCode;
    /**
     * Matched without regard to case against the ExtendedLogicalProtocol names by its getEnum,
     * which returns null for any other value, so apx and APX both select APX.
     */
    private String headerName;

    public String getLogicalTransactionCode() {
        return logicalTransactionCode;
    }

    public void setLogicalTransactionCode(final String logicalTransactionCode) {
        this.logicalTransactionCode = logicalTransactionCode;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(final String versionCode) {
        this.versionCode = versionCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(final String countryCode) {
        this.countryCode = countryCode;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(final String channelCode) {
        this.channelCode = channelCode;
    }

    public String getEnvironCode() {
        return environCode;
    }

    public void setEnvironCode(final String environCode) {
        this.environCode = environCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(final String productCode) {
        this.productCode = productCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(final String userCode) {
        this.userCode = userCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(final String languageCode) {
        this.languageCode = languageCode;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(final String headerName) {
        this.headerName = headerName;
    }
}

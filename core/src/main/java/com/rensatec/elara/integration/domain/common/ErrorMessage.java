/*
 * Plain holder for one response error; ErrorStream fills it through the three-argument
 * constructor, and the no-argument constructor and setters allow building it field by field.
 */
package com.rensatec.elara.integration.domain.common;

/** One error of a response: its code, its severity and its text. */
public class ErrorMessage {

    private String code;
    /**
     * Holds the severity string, the same value ErrorStream puts in the header's return code.
     */
    private String type;
    private String message;

    public ErrorMessage() {
    }

    public ErrorMessage(final String code, final String type, final String message) {
        this.code = code;
        this.type = type;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}

/*
 * Holds, per request, the start and end times of a security call and the names that describe it;
 * the facade reads it from the thread context and logs the duration only when the show flag is on.
 */
package com.rensatec.elara.domain.transaction;

/** Timing of the security call of one request, for the monitoring log. */
public class MonitorizationAuxiliarContext {

    /**
     * Subtracted from finalTimestamp to give the duration the facade logs as milliseconds; for
     * example, 1000 and 1042 log 42 ms.
     */
    private long initialTimestamp;
    private long finalTimestamp;
    private String methodName;
    private String utilityClass;
    private String argumentName;
    /**
     * When this is false, or when the thread has no context, the facade logs nothing.
     */
    private boolean showMonitorizationSecurity;

    public long getInitialTimestamp() {
        return initialTimestamp;
    }

    public void setInitialTimestamp(final long initialTimestamp) {
        this.initialTimestamp = initialTimestamp;
    }

    public long getFinalTimestamp() {
        return finalTimestamp;
    }

    public void setFinalTimestamp(final long finalTimestamp) {
        this.finalTimestamp = finalTimestamp;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(final String methodName) {
        this.methodName = methodName;
    }

    public String getUtilityClass() {
        return utilityClass;
    }

    public void setUtilityClass(final String utilityClass) {
        this.utilityClass = utilityClass;
    }

    public String getArgumentName() {
        return argumentName;
    }

    public void setArgumentName(final String argumentName) {
        this.argumentName = argumentName;
    }

    public boolean isShowMonitorizationSecurity() {
        return showMonitorizationSecurity;
    }

    public void setShowMonitorizationSecurity(final boolean showMonitorizationSecurity) {
        this.showMonitorizationSecurity = showMonitorizationSecurity;
    }
}

/*
 * Keeps one monitoring context per thread, so concurrent requests do not see each other's timing.
 */
package com.rensatec.elara.domain.transaction;

/** The monitoring context of the request the current thread serves. */
public final class MonitorizationAuxiliarThreadContext {

    private static final ThreadLocal<MonitorizationAuxiliarContext> CONTEXT = new ThreadLocal<>();

    private MonitorizationAuxiliarThreadContext() {
    }

    public static void set(final MonitorizationAuxiliarContext context) {
        CONTEXT.set(context);
    }

    public static MonitorizationAuxiliarContext get() {
        return CONTEXT.get();
    }

    public static void unset() {
        // remove drops the entry rather than storing null, so a reused pooled thread starts its
        // next request without the old context.
        CONTEXT.remove();
    }
}

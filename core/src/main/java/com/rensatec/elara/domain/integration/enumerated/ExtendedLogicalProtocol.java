package com.rensatec.elara.domain.integration.enumerated;

/** Variant of the PG protocol, named by the header name of the request. */
public enum ExtendedLogicalProtocol {
    APX;

    /** The variant with this name, ignoring case, or null when there is none. */
    public static ExtendedLogicalProtocol getEnum(final String headerName) {
        for (final ExtendedLogicalProtocol protocol : values()) {
            if (protocol.name().equalsIgnoreCase(headerName)) {
                return protocol;
            }
        }
        return null;
    }
}

package com.rensatec.elara.domain.integration.enumerated;

/** Variant of the physical protocol: REST without server-side session. */
public enum ExtendedPhysicalProtocol {
    RESTLESS
}

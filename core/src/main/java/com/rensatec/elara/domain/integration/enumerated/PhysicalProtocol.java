package com.rensatec.elara.domain.integration.enumerated;

/** Transport a message came in by. */
public enum PhysicalProtocol {
    WS, REST
}

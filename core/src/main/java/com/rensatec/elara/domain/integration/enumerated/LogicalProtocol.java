package com.rensatec.elara.domain.integration.enumerated;

/** Message family of a request; the response is of the same family. */
public enum LogicalProtocol {
    XAQ, GENERICS, PG, OTMAPG, OTMA, PS9
}

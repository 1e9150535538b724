package com.rensatec.elara.domain.communication.enumerated;

/** Answer of the directory to an authorization question. */
public enum AuthorizationResult {
    AUTHORIZED, DENIED, LDAPERROR
}

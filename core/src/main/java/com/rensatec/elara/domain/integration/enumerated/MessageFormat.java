package com.rensatec.elara.domain.integration.enumerated;

/** Encoding of the message body. */
public enum MessageFormat {
    XML, JSON
}

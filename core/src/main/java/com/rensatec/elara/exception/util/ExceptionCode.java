package com.rensatec.elara.exception.util;

/** Codes of the errors the physical layer answers; their texts are in errors/messages*.properties. */
public enum ExceptionCode {
    SECURITY_ERROR,
    SECURITY_LDAP_CONNECTION_ERROR,
    CHANNEL_ENVIRONMENT_SERVICE_ERROR,
    TRANSACTION_HAS_NOT_PERMISSIONS,
    INACTIVE_TRANSACTION_ERROR,
    MULTIPART_FILES_ERROR,
    MULTIPART_FILES_SIZE_ERROR,
    MULTIPART_LIMIT_FILES_ERROR
}

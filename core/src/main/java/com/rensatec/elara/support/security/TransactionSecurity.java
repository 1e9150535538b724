package com.rensatec.elara.support.security;

import com.rensatec.elara.domain.communication.enumerated.AuthorizationResult;

/**
 * Authorization against the directory (LDAP). The program uses the implementation named in
 * META-INF/services/com.rensatec.elara.support.security.TransactionSecurity on the classpath.
 */
public interface TransactionSecurity {

    AuthorizationResult isAuthorized(String resource, String user);
}

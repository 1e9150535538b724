package stubs;

import com.rensatec.elara.domain.communication.enumerated.AuthorizationResult;
import com.rensatec.elara.support.security.TransactionSecurity;

import java.util.Arrays;

/**
 * Stand-in for the directory (LDAP) that authorizes users, not a real one. The users of the system
 * property directory.users (comma separated, default user1) may run every transaction and the
 * others are denied; with the system property directory.available=false the directory is
 * unreachable.
 */
public class DirectoryTransactionSecurity implements TransactionSecurity {

	@Override
	public AuthorizationResult isAuthorized(String resource, String user) {
		if ("false".equals(System.getProperty("directory.available"))) {
			return AuthorizationResult.LDAPERROR;
		}
		boolean known = Arrays.asList(System.getProperty("directory.users", "user1").split(",")).contains(user);
		return known ? AuthorizationResult.AUTHORIZED : AuthorizationResult.DENIED;
	}
}

/*
 * Decides whether a transaction name is on the comma-separated deprovisioned list held in
 * configuration.
 */
package com.rensatec.elara.support.security.deprovisioning;

import com.rensatec.elara.configuration.manager.ConfigurationManager;

import java.util.Arrays;

/** Transactions blocked by the settings (security.deprovisioned.transactions, comma separated). */
public class TransactionSecurityDeprovisioning {

    private ConfigurationManager configurationManager;

    public boolean isDeprovisioned(final String transactionName) {
        // The property is read again on each call. The regex strips whitespace only around commas,
        // so "A-01-ES , B-01-ES" gives "A-01-ES" and "B-01-ES". An unset property gives one empty
        // entry.
        return Arrays.asList(configurationManager.getProperty("security.deprovisioned.transactions", "").split("\\s*,\\s*"))
                .contains(transactionName);
    }

    public void setConfigurationManager(final ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }
}

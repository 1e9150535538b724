/*
 * Answers whether a channel, environment and product triple appears in a configured allow-list,
 * reading the setting again on each call.
 */
package com.rensatec.elara.support.security.channelEnvironmentService;

import com.rensatec.elara.configuration.manager.ConfigurationManager;

import java.util.Arrays;

/**
 * The channel/environment/product combinations allowed by the settings
 * (security.channel.environment.service.allowed, comma separated CHANNEL/ENVIRONMENT/PRODUCT).
 */
public class TransactionSecurityChannelEnvironmentService {

    private ConfigurationManager configurationManager;

    public Boolean processChannelEnvironmentService(final String channel, final String environment, final String product) {
        // The regex also swallows spaces around commas: WEB/PROD/P1, MOB/TEST/P2 splits into two
        // entries, so MOB, TEST and P2 match. Matching is case-sensitive. The empty default yields
        // one empty entry, which no triple, with its two slashes, can equal.
        return Arrays.asList(configurationManager.getProperty("security.channel.environment.service.allowed", "").split("\\s*,\\s*"))
                .contains(channel + "/" + environment + "/" + product);
    }

    public void setConfigurationManager(final ConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }
}

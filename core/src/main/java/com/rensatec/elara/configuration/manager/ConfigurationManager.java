/*
 * Loads the settings resource once, in the constructor, and answers lookups from it with JVM
 * system properties taking precedence; the two-argument lookup adds a caller default on top.
 */
package com.rensatec.elara.configuration.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The program's settings: elara.properties on the classpath, where a system property of the same
 * name overrides a value.
 */
public class ConfigurationManager {

    private static final String SETTINGS_FILE = "/elara.properties";

    private final Properties settings = new Properties();

    public ConfigurationManager() {
        try (InputStream in = ConfigurationManager.class.getResourceAsStream(SETTINGS_FILE)) {
            settings.load(in);
        } catch (final IOException e) {
            throw new UncheckedIOException("Cannot read " + SETTINGS_FILE, e);
        }
    }

    public String getProperty(final String key) {
        // System.getProperty returns its second argument only when the system property is unset,
        // so a -D value wins over the file, and null comes back when neither has the key.
        return System.getProperty(key, settings.getProperty(key));
    }

    public String getProperty(final String key, final String defaultValue) {
        final String value = getProperty(key);
        return value == null ? defaultValue : value;
    }
}

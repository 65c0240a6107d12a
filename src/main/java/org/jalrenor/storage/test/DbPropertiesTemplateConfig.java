/*
 * Holds named values for a database properties template and writes them into its text.
 * createDefaultConfig fills the map with a host, port, credentials and a schema or sid for each
 * supported db type. createConfig then lets system properties under SYS_PROP_PREFIX overwrite or
 * add entries. apply reads a template stream and swaps each {key} token whose key is in the map
 * for that key's value. Every setter and the override step write into the one props map, so the
 * last write to a key wins.
 */
package org.jalrenor.storage.test;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.StringInputStream;

/**
 * Arbitrary database properties template config.
 */
@SuppressWarnings("UnusedReturnValue")
public class DbPropertiesTemplateConfig {

    /**
     * A system property named with this prefix plus a key is stored under the bare key: the prefix
     * followed by port set to 5433 gives getPort() 5433, but a non-numeric value makes getPort
     * throw NumberFormatException.
     */
    public static final String SYS_PROP_PREFIX = "jfrog.db-infra.db.";

    /**
     * Each key is also a placeholder name in the template, so the host key fills {host} and the
     * application.name key fills {application.name}.
     */
    private static final String PROP_HOST = "host";
    private static final String PROP_PORT = "port";
    private static final String PROP_USERNAME = "username";
    private static final String PROP_PASSWORD = "password";
    private static final String PROP_APP_NAME = "application.name";


    /**
     * Overrides run after the defaults, so a system property beats the per-type default for the
     * same key.
     */
    public static DbPropertiesTemplateConfig createConfig(String dbTypeName) {
        DbPropertiesTemplateConfig config = createDefaultConfig(dbTypeName);
        return applySystemPropertyOverrides(config);
    }

    public static DbPropertiesTemplateConfig createDefaultConfig(String dbTypeName) {
        // The app name is set before the switch, so every accepted type carries it, derby
        // included.
        DbPropertiesTemplateConfig config = new DbPropertiesTemplateConfig().appName("JFrog Test Application");
        // Matching is exact and case-sensitive, so "MySQL" falls to the default branch and throws;
        // a null name throws NullPointerException from the switch itself.
        switch (dbTypeName) {
            // Derby gets no host, port or credentials, so those placeholders stay in the template
            // unless a system property supplies them.
            case "derby":
                break;
            case "mysql":
                config.host("localhost")
                        .port(3306)
                        .username("artifactory")
                        .password("password")
                        .property("schema", "artifactory5test");
                break;
            case "mariadb":
                config.host("localhost")
                        .port(3306)
                        .username("artifactory")
                        .password("password")
                        .property("schema", "artdb");
                break;
            case "postgresql":
                config.host("localhost")
                        .port(5432)
                        .username("postgres")
                        .password("password")
                        .property("schema", "postgres");
                break;
            case "mssql":
                config.host("localhost")
                        .port(1433)
                        .username("sa")
                        .password("artifactory5Test")
                        .property("schema", "master");
                break;
            case "oracle":
                config.host("localhost")
                        .port(1521)
                        .username("artifactory")
                        .password("password")
                        .property("sid", "xe");
                break;
            default:
                throw new IllegalArgumentException("Unsupported db type: " + dbTypeName);
        }
        return config;
    }

    private static DbPropertiesTemplateConfig applySystemPropertyOverrides(DbPropertiesTemplateConfig config) {
        // Only keys starting with the prefix are taken; the rest of the system properties are
        // ignored.
        System.getProperties().entrySet().stream()
                .filter(entry -> entry.getKey().toString().startsWith(DbPropertiesTemplateConfig.SYS_PROP_PREFIX))
                .forEach(entry -> {
                    String key = entry.getKey().toString().substring(DbPropertiesTemplateConfig.SYS_PROP_PREFIX.length());
                    config.property(key, entry.getValue() == null ? null : entry.getValue().toString());
                });
        return config;
    }

    /**
     * Named and free-form keys share this map, and its iteration order, which apply follows, is
     * not defined.
     */
    private final Map<String, String> props = new HashMap<>();

    public DbPropertiesTemplateConfig username(String username) {
        return property(PROP_USERNAME, username);
    }

    public String getUsername() {
        return getProperty(PROP_USERNAME);
    }

    public DbPropertiesTemplateConfig password(String password) {
        return property(PROP_PASSWORD, password);
    }

    public String getPassword() {
        return getProperty(PROP_PASSWORD);
    }

    public DbPropertiesTemplateConfig host(String host) {
        return property(PROP_HOST, host);
    }

    public String getHost() {
        return getProperty(PROP_HOST);
    }

    public DbPropertiesTemplateConfig port(Integer port) {
        // Null removes the key instead of storing null, so getPort returns null and apply leaves
        // {port} in place; host(null) by contrast stores null, and apply writes "null".
        if (port == null) {
            props.remove(PROP_PORT);
            return this;
        } else {
            return property(PROP_PORT, port.toString());
        }
    }

    public Integer getPort() {
        String value = getProperty(PROP_PORT);
        return value == null ? null : Integer.valueOf(value);
    }

    public DbPropertiesTemplateConfig appName(String appName) {
        return property(PROP_APP_NAME, appName);
    }

    public String getAppName() {
        return getProperty(PROP_APP_NAME);
    }

    /**
     * Overwrites any earlier value for the key and returns this, so calls can be chained.
     */
    public DbPropertiesTemplateConfig property(String key, String value) {
        props.put(key, value);
        return this;
    }

    public String getProperty(String key) {
        return props.get(key);
    }

    public Map<String, String> getProperties() {
        // A read-only view, so later writes through the setters still show through it.
        return Collections.unmodifiableMap(props);
    }

    /**
     * The stream is read to its end in the platform default charset and is not closed here, so the
     * caller still owns it.
     */
    public InputStream apply(InputStream stream) {
        try {
            String content = IOUtils.toString(stream);
            // Keys are replaced one after another in map order, so a value that itself holds
            // another key's {token} may or may not be filled in, depending on which key comes
            // first.
            for (Map.Entry<String, String> entry : props.entrySet()) {
                content = apply(content, entry.getKey(), entry.getValue());
            }
            return new StringInputStream(content);
        } catch (IOException e) {
            // Read failures leave as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * For key port and value 5432, each {port} becomes 5432; a null value is written as "null".
     */
    private String apply(String content, Object key, Object value) {
        // Key and value are both taken literally, so a '$' or '\' in a value stays as it is.
        return content.replace("{" + key + "}", String.valueOf(value));
    }
}

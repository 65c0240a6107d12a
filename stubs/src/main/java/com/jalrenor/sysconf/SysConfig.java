/*
 * Stand-in: a small working replacement of the maker's system configuration library (com.jalrenor.sysconf),
 * written from its callers in this project. Not the maker's code.
 */
package com.jalrenor.sysconf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.yaml.snakeyaml.Yaml;

/**
 * System configuration: environment variables ({@code JF_} + the key in upper case with '_' for '.'), then the
 * YAML file ({@code <home>/var/etc/system.yaml} unless one is given) flattened to dotted keys, then defaults.
 */
public class SysConfig {

    private static final String ENV_PREFIX = "JF_";

    private final Path homeDir;
    private final Map<String, String> defaults;
    private final Map<String, String> yaml;
    private final Map<String, String> env = new HashMap<>();

    protected SysConfig(Builder builder) {
        this.homeDir = Paths.get(builder.home);
        this.defaults = builder.defaults;
        this.yaml = builder.systemYaml != null ? readYaml(builder.systemYaml) : readYamlFile();
        builder.envVars.forEach((name, value) -> env.put(name.toUpperCase(Locale.ROOT), value));
    }

    public Path getHomeDir() {
        return homeDir;
    }

    /**
     * @return the value of the key, or null when it is not configured
     */
    public String get(String key) {
        String value = env.get(toEnvName(key));
        if (value == null) {
            value = yaml.get(key);
        }
        return value != null ? value : defaults.get(key);
    }

    /**
     * @return every configured key; keys set by environment variables come in lower case
     */
    public Set<String> getKeys() {
        Set<String> keys = new TreeSet<>(defaults.keySet());
        keys.addAll(yaml.keySet());
        env.keySet().stream()
                .filter(name -> name.startsWith(ENV_PREFIX))
                .forEach(name -> keys.add(name.substring(ENV_PREFIX.length()).toLowerCase(Locale.ROOT).replace('_', '.')));
        return keys;
    }

    private static String toEnvName(String key) {
        return ENV_PREFIX + key.toUpperCase(Locale.ROOT).replace('.', '_');
    }

    private Map<String, String> readYamlFile() {
        Path file = homeDir.resolve("var/etc/system.yaml");
        if (!Files.exists(file)) {
            return new HashMap<>();
        }
        try (InputStream in = Files.newInputStream(file)) {
            return readYaml(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Map<String, String> readYaml(InputStream in) {
        Map<String, String> flat = new HashMap<>();
        flatten("", new Yaml().load(in), flat);
        return flat;
    }

    private static void flatten(String prefix, Object node, Map<String, String> flat) {
        if (node instanceof Map) {
            ((Map<?, ?>) node).forEach((k, v) -> flatten(prefix.isEmpty() ? String.valueOf(k) : prefix + "." + k, v, flat));
        } else if (node != null) {
            flat.put(prefix, String.valueOf(node));
        }
    }

    public static class Builder {
        protected String home = ".";
        protected Map<String, String> defaults = new HashMap<>();
        protected InputStream systemYaml;
        protected Map<String, String> envVars = System.getenv();

        public Builder withHome(String home) {
            this.home = home;
            return this;
        }

        public Builder withDefaults(Map<String, String> defaults) {
            this.defaults = new HashMap<>(defaults);
            return this;
        }

        public Builder withSystemYaml(InputStream systemYaml) {
            this.systemYaml = systemYaml;
            return this;
        }

        public Builder withMockEnvVars(Map<String, String> envVars) {
            this.envVars = envVars;
            return this;
        }

        public SysConfig build() {
            return new SysConfig(this);
        }
    }
}

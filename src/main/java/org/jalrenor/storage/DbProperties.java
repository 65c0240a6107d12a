/*
 * Collects database settings into one case-insensitive map, reading shared keys first and service
 * keys second, so the later put replaces the earlier value under the same key. The constructor
 * derives the database type once from the type key. Every getter then reads the map on demand,
 * falling back to a default that, for driver and URL, depends on that type. Protected hooks supply
 * defaults for pool sizing, scheduler and pool name that a subclass can replace.
 */
package org.jalrenor.storage;

import com.jalrenor.sysconf.SysConfig;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Database settings read from the system configuration: {@code shared.database.<key>}, overridden by
 * {@code <service>.database.<key>}. Values are read once, when the instance is created.
 */
public class DbProperties {

    private static final String SHARED_PREFIX = "shared.database.";
    private static final String DRIVER_PROPERTIES_PREFIX = "driverProperties.";
    private static final String DB_HOME_PLACEHOLDER = "{db.home}";

    /**
     * The database keys (without prefix) and their values; keys match ignoring case.
     */
    protected final Map<String, String> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DbType dbType;
    private final String defaultDbHome;

    public DbProperties(SysConfig sysConfig, String defaultDbHome, String defaultDbLog, String servicePrefix) {
        this.defaultDbHome = defaultDbHome;
        // A dot is appended only when missing: 'example' and 'example.' both give
        // 'example.database.'.
        String servicePrefixKey = (servicePrefix.endsWith(".") ? servicePrefix : servicePrefix + ".") + "database.";
        readProps(sysConfig, SHARED_PREFIX);
        readProps(sysConfig, servicePrefixKey);
        String type = props.get("type");
        // Without a type key the database is Derby. Otherwise the trimmed value is upper-cased, so
        // ' mysql ' gives MYSQL, and an unknown name makes valueOf throw IllegalArgumentException.
        this.dbType = type == null ? DbType.DERBY : DbType.valueOf(type.trim().toUpperCase(Locale.ROOT));
        if (dbType == DbType.DERBY && defaultDbLog != null) {
            // Derby's error log location is a JVM-wide system property; it is set only when the
            // settings resolve to Derby and a log path is given.
            System.setProperty("derby.stream.error.file", defaultDbLog);
        }
    }

    /**
     * Matches the prefix ignoring case and stores the rest of the key, so
     * shared.database.metrics.enabled is stored as metrics.enabled.
     */
    private void readProps(SysConfig sysConfig, String prefix) {
        sysConfig.getKeys().stream()
                .filter(key -> key.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                .forEach(key -> props.put(key.substring(prefix.length()), sysConfig.get(key)));
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getDriverClass() {
        return getProperty("driver", defaultDriver(getDbType()));
    }

    public String getConnectionUrl() {
        String url = getProperty("url", defaultUrl(getDbType()));
        // Only the {db.home} placeholder is filled: for the Derby default with home /x/db the URL
        // becomes jdbc:derby:/x/db;create=true.
        return defaultDbHome == null ? url : url.replace(DB_HOME_PLACEHOLDER, defaultDbHome);
    }

    public String getUsername() {
        return getProperty("username", null);
    }

    public String getPassword() {
        return getProperty("password", null);
    }

    public String getPoolType() {
        return getProperty("poolType", "hikari");
    }

    public boolean isMetricsEnabled() {
        return getBooleanProperty("metrics.enabled", false);
    }

    public int getMaxQueriesToTrack() {
        return getIntProperty("metrics.maxQueriesToTrack", 1000);
    }

    /**
     * @return how long an RDS IAM token is reused, in milliseconds
     */
    public long getRdsIamTokenLifeTime() {
        return getLongProperty("rdsIamTokenLifeTime", TimeUnit.MINUTES.toMillis(10));
    }

    public int getMaxActiveConnections() {
        // Used with the protected default of 100 when maxOpenConnections is absent; a subclass can
        // change that default.
        return getIntProperty("maxOpenConnections", getDefaultMaxActiveConnections());
    }

    public int getMinIdleConnections() {
        return getIntProperty("maxIdleConnections", getDefaultMaxIdleConnections());
    }

    /**
     * @return the properties under {@code driverProperties.}, handed to the JDBC driver
     */
    public Properties getDriverProperties() {
        Properties driverProperties = new Properties();
        props.forEach((key, value) -> {
            // The prefix is matched ignoring case and stripped, so driverProperties.ssl=true
            // reaches the driver as ssl=true.
            if (key.regionMatches(true, 0, DRIVER_PROPERTIES_PREFIX, 0, DRIVER_PROPERTIES_PREFIX.length())) {
                driverProperties.setProperty(key.substring(DRIVER_PROPERTIES_PREFIX.length()), value);
            }
        });
        return driverProperties;
    }

    public String getProperty(String key, String defaultValue) {
        return props.getOrDefault(key, defaultValue);
    }

    public int getIntProperty(String key, int defaultValue) {
        String value = props.get(key);
        // Values are trimmed before parsing; a non-numeric value throws NumberFormatException
        // instead of falling back to the default.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getLongProperty(String key, long defaultValue) {
        String value = props.get(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = props.get(key);
        // Only 'true', in any case, gives true; any other present value gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    protected int getDefaultMaxActiveConnections() {
        return 100;
    }

    protected int getDefaultMaxIdleConnections() {
        return 10;
    }

    protected Optional<ScheduledExecutorService> getScheduledExecutorService() {
        return Optional.empty();
    }

    protected Optional<String> getPoolNameSuffix() {
        return Optional.empty();
    }

    /**
     * Any type without its own case, Derby included, falls to the embedded Derby driver.
     */
    private static String defaultDriver(DbType dbType) {
        switch (dbType) {
            case MYSQL:
                return "com.mysql.cj.jdbc.Driver";
            case MARIADB:
                return "org.mariadb.jdbc.Driver";
            case ORACLE:
                return "oracle.jdbc.OracleDriver";
            case MSSQL:
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            case POSTGRESQL:
                return "org.postgresql.Driver";
            default:
                return "org.apache.derby.jdbc.EmbeddedDriver";
        }
    }

    private static String defaultUrl(DbType dbType) {
        switch (dbType) {
            case MYSQL:
                return "jdbc:mysql://localhost:3306/jfrog";
            case MARIADB:
                return "jdbc:mariadb://localhost:3306/jfrog";
            case ORACLE:
                return "jdbc:oracle:thin:@localhost:1521:xe";
            case MSSQL:
                return "jdbc:sqlserver://localhost:1433;databaseName=jfrog";
            case POSTGRESQL:
                return "jdbc:postgresql://localhost:5432/jfrog";
            default:
                return "jdbc:derby:" + DB_HOME_PLACEHOLDER + ";create=true";
        }
    }
}

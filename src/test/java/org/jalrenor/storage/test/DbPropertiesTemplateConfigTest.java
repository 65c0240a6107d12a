/*
 * Tests that DbProperties built by TestInfra.initDbProperties from a named template ("derby" or
 * "oracle") in a new temporary home directory takes its connection URL, username and password from
 * the template's defaults, or from jfrog.db-infra.db.* system properties when they are set. Tests
 * change system properties only through setSysProp, which records each key's prior value first.
 * After each test, cleanup clears the five oracle keys and then restores every recorded key to
 * that prior value.
 */
package org.jalrenor.storage.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.jalrenor.storage.DbProperties;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class DbPropertiesTemplateConfigTest {

    /**
     * Keys the oracle overrides test sets to replace the host, port, user, password and SID in the
     * expected URL and credentials.
     */
    private static final String SYS_PROP_HOST = "jfrog.db-infra.db.host";
    private static final String SYS_PROP_PORT = "jfrog.db-infra.db.port";
    private static final String SYS_PROP_USER = "jfrog.db-infra.db.username";
    private static final String SYS_PROP_PASSWORD = "jfrog.db-infra.db.password";
    private static final String SYS_PROP_SID = "jfrog.db-infra.db.sid";

    private File homeDir;

    @BeforeMethod
    public void setup() throws IOException {
        // A new, empty temporary directory for each test method, so no template output from an
        // earlier test is seen.
        homeDir = Files.createTempDirectory(this.getClass().getSimpleName()).toFile();
    }

    @AfterMethod
    public void cleanup() throws Exception {
        // Each clear records the key's current value if it is not yet recorded, so
        // restoreOrigSysProps can put back the value the key had before this instance first
        // changed it.
        clearSysProp(SYS_PROP_HOST);
        clearSysProp(SYS_PROP_PORT);
        clearSysProp(SYS_PROP_USER);
        clearSysProp(SYS_PROP_PASSWORD);
        clearSysProp(SYS_PROP_SID);
        restoreOrigSysProps();
    }

    @Test(enabled = false)
    public void testDerbyTemplateWithDefaults() throws Exception {
        DbProperties dbProperties = TestInfra.initDbProperties(homeDir, "derby");
        // With no override, the {db.home} placeholder stays in the URL unchanged; the next test
        // shows that a matching system property fills it in.
        Assert.assertEquals(dbProperties.getConnectionUrl(), "jdbc:derby:{db.home};create=true");
        Assert.assertNull(dbProperties.getUsername());
    }

    @Test(enabled = false)
    public void testDerbyTemplateWithOverrides() throws Exception {
        setSysProp("jfrog.db-infra.db.db.home", "foo");
        DbProperties dbProperties = TestInfra.initDbProperties(homeDir, "derby");
        Assert.assertEquals(dbProperties.getConnectionUrl(), "jdbc:derby:foo;create=true");
    }

    @Test(enabled = false)
    public void testOracleTemplateWithDefaults() throws Exception {
        DbProperties dbProperties = TestInfra.initDbProperties(homeDir, "oracle");
        Assert.assertEquals(dbProperties.getConnectionUrl(), "jdbc:oracle:thin:@localhost:1521:xe");
        Assert.assertEquals(dbProperties.getUsername(), "artifactory");
        Assert.assertEquals(dbProperties.getPassword(), "password");
    }

    @Test(enabled = false)
    public void testOracleTemplateWithOverrides() throws Exception {
        setSysProp(SYS_PROP_HOST, "myhost");
        setSysProp(SYS_PROP_PORT, "1234");
        setSysProp(SYS_PROP_USER, "myuser");
        setSysProp(SYS_PROP_PASSWORD, "mypass");
        setSysProp(SYS_PROP_SID, "mysid");
        DbProperties dbProperties = TestInfra.initDbProperties(homeDir, "oracle");
        Assert.assertEquals(dbProperties.getConnectionUrl(), "jdbc:oracle:thin:@myhost:1234:mysid");
        Assert.assertEquals(dbProperties.getUsername(), "myuser");
        Assert.assertEquals(dbProperties.getPassword(), "mypass");
    }

    /**
     * Maps each key changed by this instance to its value before the first change, with null
     * meaning the key was absent.
     */
    private final Map<String, String> origSysProps = new HashMap<>();

    private void restoreOrigSysProps() {
        for (String key : origSysProps.keySet()) {
            String value = this.origSysProps.get(key);
            // A null original means the key was absent. For example, if host was unset before the
            // oracle overrides test set it to myhost, it is cleared here rather than set.
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        }
    }

    private void setSysProp(String key, String value) {
        initOrigSysProp(key);
        System.setProperty(key, value);
    }

    private void clearSysProp(String key) {
        initOrigSysProp(key);
        System.clearProperty(key);
    }

    private void initOrigSysProp(String key) {
        // containsKey is used rather than get, so a stored null still counts as recorded and later
        // calls never overwrite the first original value.
        if (!origSysProps.containsKey(key)) {
            this.origSysProps.put(key, System.getProperty(key));
        }
    }
}

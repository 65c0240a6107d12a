/*
 * Supplies the test infrastructure's DbProperties: the given system config, database home and log
 * path under the "test." prefix, with pool defaults of 98 active and idle connections.
 */
package org.jalrenor.storage.test;

import com.jalrenor.sysconf.SysConfig;

import org.jalrenor.storage.DbProperties;

public class TestInfraDbProperties extends DbProperties {

    private static final String SERVICE_PREFIX = "test.";

    public TestInfraDbProperties(SysConfig sysConfig, String defaultDbHome, String defaultDbLog) {
        super(sysConfig, defaultDbHome, defaultDbLog, SERVICE_PREFIX);
    }

    @Override
    public int getDefaultMaxActiveConnections() {
        return 98;
    }

    @Override
    public int getDefaultMaxIdleConnections() {
        return 98;
    }
}

/*
 * Builds DataSources for the meta database, its sibling schemas on the same server, and the
 * monitor database. Meta credentials come either from the three-argument constructor or, in the
 * no-argument one, from system properties or environment variables, with the password decrypted
 * and fixed driver options appended. The monitor connection settings are read from the meta
 * database, so a meta DataSource must already exist before createMonitorDataSource is called.
 */
package com.veldevel.ocp.bootstrap.db;

import com.veldevel.ocp.bootstrap.util.SQLUtils;

import javax.sql.DataSource;

public class DataSourceManager {

    private final String jdbcUrl;
    private final String jdbcUsername;
    private final String jdbcPassword;

    /**
     * Keys looked up through ConfigPropertyManager in the meta database, not in system properties.
     */
    private static final String MON_HOST = "ocp.monitordb.host";
    private static final String MON_PORT = "ocp.monitordb.port";
    private static final String MON_USER = "ocp.monitordb.username";
    private static final String MON_PSWD = "ocp.monitordb.password";
    private static final String MON_PUBKEY = "ocp.monitordb.public-key";
    private static final String MON_DB = "ocp.monitordb.database";

    public DataSourceManager(String jdbcUrl, String jdbcUsername, String jdbcPassword) {
        this.jdbcUrl = jdbcUrl;
        this.jdbcUsername = jdbcUsername;
        this.jdbcPassword = jdbcPassword;
    }

    /**
     * If JDBC_URL is set in neither place, getProperty returns null and the startsWith check
     * throws NullPointerException rather than the IllegalArgumentException.
     */
    public DataSourceManager() {
        String jdbcUrl = getProperty("JDBC_URL");
        String jdbcUsername = getProperty("JDBC_USERNAME");
        String jdbcPassword = getProperty("JDBC_PASSWORD");
        String jdbcPublicKey = getProperty("JDBC_PUBLIC_KEY");
        if (!jdbcUrl.startsWith("jdbc:oceanbase://")) {
            throw new IllegalArgumentException("bad JDBC_URL, not a oceanbase url: " + jdbcUrl);
        }
        // The stored password is always the decrypted one, so every DataSource built here uses it
        // directly.
        jdbcPassword = SQLUtils.decryptPassword(jdbcPublicKey, jdbcPassword);
        this.jdbcUrl = jdbcUrl
            + "?useUnicode=true&characterEncoding=UTF8&encloseParamInParentheses=false"
            + "&connectTimeout=10000&socketTimeout=28800000&rewriteBatchedStatements=true"
            + "&useServerPrepStmts=false&compatibleMysqlVersion=8";
        this.jdbcUsername = jdbcUsername;
        this.jdbcPassword = jdbcPassword;
    }

    /**
     * A system property wins; the environment variable of the same name is only the fallback, and
     * the result is null when both are absent.
     */
    static String getProperty(String key) {
        return System.getProperty(key, System.getenv(key));
    }

    public DataSource createMetaDataSource() {
        return SQLUtils.buildDataSource(jdbcUrl, jdbcUsername, jdbcPassword);
    }

    public DataSource createMonitorDataSource(DataSource metaDataSource) {
        ConfigPropertyManager configPropertyManager = new ConfigPropertyManagerImpl(metaDataSource);
        String host = configPropertyManager.getProperty(MON_HOST);
        String port = configPropertyManager.getProperty(MON_PORT);
        String db = configPropertyManager.getProperty(MON_DB);
        String user = configPropertyManager.getProperty(MON_USER);
        String password = configPropertyManager.getProperty(MON_PSWD);
        String publicKey = configPropertyManager.getProperty(MON_PUBKEY);

        // IPv6 hosts are wrapped in brackets before the port is appended
        String address = host.contains(":") ? String.format("[%s]:%s", host, port) : String.format("%s:%s", host,
                port);
        // The monitor password is decrypted with its own public key, read from the same meta
        // config as the password.
        password = SQLUtils.decryptPassword(publicKey, password);
        return SQLUtils.buildDataSource(address, db, user, password);
    }

    /**
     * The database name is swapped inside the stored URL, so any appended driver options and the
     * meta credentials carry over unchanged.
     */
    public DataSource createMetaSiblingDataSource(String database) {
        String url = SQLUtils.replaceDBName(jdbcUrl, database);
        return SQLUtils.buildDataSource(url, jdbcUsername, jdbcPassword);
    }

    public DataSource createMetaMysqlDataSource() {
        return createMetaSiblingDataSource("mysql");
    }

}

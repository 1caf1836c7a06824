/*
 * Stand-in for the cluster's and proxy's JDBC driver (URLs "jdbc:oceanbase://…"). The vendor's driver is not
 * used: this one hands every connection on to the MariaDB driver of this machine's MariaDB. The URL is
 * rewritten to "jdbc:mariadb://…", a "user@tenant#cluster" login is mapped to its plain MariaDB user, the
 * stand-in schema (oceanbase-standin.sql: the cluster's system views and parameters as tables in the
 * `oceanbase` database) is created once per server (always as bin/mariadb.sh's MariaDB user ocp, whichever
 * user connects first), and every statement passes through SqlRewriter, which turns the cluster-only and
 * proxy-only statements into SQL on those tables.
 */
package com.veldevel.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

    public static final String URL_PREFIX = "jdbc:oceanbase:";

    private static final String STANDIN_SCHEMA = "/oceanbase-standin.sql";

    /** The views and packages the obsdk operators use (stored procedure bodies stay on one line). */
    private static final String OBSDK_STANDIN_SCHEMA = "/obsdk-standin.sql";

    /** jdbc:oceanbase://hosts[/db][?options]; the part after the hosts is kept as it is. */
    private static final Pattern URL = Pattern.compile("^jdbc:oceanbase://([^/?]*)(.*)$", Pattern.DOTALL);

    /** A login to the proxy's own tenant (its administrator root@proxysys) is this MariaDB user. */
    private static final String PROXY_SYS_TENANT = "proxysys";

    /** The MariaDB login that creates the stand-in schema (bin/mariadb.sh creates it with all privileges). */
    private static final String SCHEMA_USER = "ocp";

    private static final String SCHEMA_PASSWORD = "ocp";

    private static final Set<String> standInReady = ConcurrentHashMap.newKeySet();

    private final java.sql.Driver mariadb = new org.mariadb.jdbc.Driver();

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            throw new SQLException("bad oceanbase url: " + url);
        }
        String hosts = matcher.group(1);
        String mariadbUrl = "jdbc:mariadb://" + hosts + matcher.group(2);
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        String user = props.getProperty("user");
        if (user != null) {
            props.setProperty("user", mariadbUser(user));
        }
        ensureStandInSchema(hosts, props);
        Connection connection = mariadb.connect(mariadbUrl, props);
        return connection == null ? null : JdbcProxies.connection(connection);
    }

    /**
     * "user@tenant#cluster" and "user@tenant" name the plain MariaDB user "user"; a user of the proxy's tenant
     * "proxysys" is the MariaDB user "proxysys" that bin/mariadb.sh creates (MariaDB's own root is not reached
     * over TCP).
     */
    static String mariadbUser(String user) {
        int at = user.indexOf('@');
        if (at < 0) {
            return user;
        }
        String tenant = user.substring(at + 1).split("#", 2)[0];
        return tenant.equals(PROXY_SYS_TENANT) ? PROXY_SYS_TENANT : user.substring(0, at);
    }

    private void ensureStandInSchema(String hosts, Properties props) throws SQLException {
        if (standInReady.contains(hosts)) {
            return;
        }
        synchronized (standInReady) {
            if (standInReady.contains(hosts)) {
                return;
            }
            Properties schemaProps = new Properties();
            schemaProps.putAll(props);
            schemaProps.setProperty("user", SCHEMA_USER);
            schemaProps.setProperty("password", SCHEMA_PASSWORD);
            try (Connection connection = mariadb.connect("jdbc:mariadb://" + hosts + "/", schemaProps);
                 Statement statement = connection.createStatement()) {
                for (String file : new String[] {STANDIN_SCHEMA, OBSDK_STANDIN_SCHEMA}) {
                    for (String sql : readStandInSchema(file).split(";\\s*\\n")) {
                        if (!sql.isBlank()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
            standInReady.add(hosts);
        }
    }

    private static String readStandInSchema(String file) throws SQLException {
        try (InputStream in = Driver.class.getResourceAsStream(file)) {
            if (in == null) {
                throw new SQLException("missing " + file);
            }
            StringBuilder sb = new StringBuilder();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().startsWith("--")) {
                    sb.append(line).append('\n');
                }
            }
            return sb.toString();
        } catch (IOException e) {
            throw new SQLException("read " + file + " failed", e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("com.veldevel.jdbc");
    }
}

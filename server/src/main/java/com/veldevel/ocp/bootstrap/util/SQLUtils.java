package com.veldevel.ocp.bootstrap.util;

import com.alibaba.druid.filter.config.ConfigTools;
import com.veldevel.ocp.bootstrap.core.config.env.Version;
import com.veldevel.ocp.bootstrap.core.db.SqlAccessor;
import com.veldevel.ocp.bootstrap.core.def.Row;
import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

/**
 * SQL helpers of the bootstrap: data sources for "jdbc:oceanbase://" URLs (served by com.veldevel.jdbc.Driver),
 * plain queries and updates, and password decryption.
 */
@Slf4j
public class SQLUtils {

    public static final String OCEANBASE_DRIVER = "com.veldevel.jdbc.Driver";

    /**
     * The driver options every bootstrap URL carries (DataSourceManager appends the same to JDBC_URL).
     */
    public static final String URL_OPTIONS = "?useUnicode=true&characterEncoding=UTF8&encloseParamInParentheses=false"
        + "&connectTimeout=10000&socketTimeout=28800000&rewriteBatchedStatements=true"
        + "&useServerPrepStmts=false&compatibleMysqlVersion=8";

    private static final String SELECT_OB_VERSION = "SELECT ob_version()";

    private static final Pattern URL = Pattern.compile("^(jdbc:[a-z:]+//[^/?]*)(/[^?]*)?(\\?.*)?$");

    private SQLUtils() {
    }

    /**
     * The cluster version of the database behind the data source, or null when it cannot be read.
     */
    public static Version getObVersion(DataSource dataSource) {
        try {
            List<Row> rows = queryRows(dataSource, SELECT_OB_VERSION);
            Object version = rows.isEmpty() ? null : rows.get(0).getFirstField();
            return version == null ? null : Version.fromString(version.toString());
        } catch (Exception e) {
            log.warn("read ob version failed", e);
            return null;
        }
    }

    public static SqlAccessor toSqlAccessor(DataSource dataSource) {
        return new SqlAccessor(dataSource);
    }

    public static List<Row> queryRows(DataSource dataSource, String sql, Object... args) throws SQLException {
        return toSqlAccessor(dataSource).query(sql, args);
    }

    public static int execute(DataSource dataSource, String sql, Object... args) throws SQLException {
        return toSqlAccessor(dataSource).execute(sql, args);
    }

    /**
     * A data source for "jdbc:oceanbase://address/database" with URL_OPTIONS; an IPv6 address comes already
     * wrapped in brackets.
     */
    public static DataSource buildDataSource(String address, String database, String username, String password) {
        return buildDataSource(String.format("jdbc:oceanbase://%s/%s", address, database) + URL_OPTIONS, username,
            password);
    }

    /**
     * A pooled data source; the pool opens its first connection when one is asked for.
     */
    public static DataSource buildDataSource(String url, String username, String password) {
        HikariDataSource dataSource = new HikariDataSource();
        if (url.startsWith("jdbc:oceanbase:")) {
            dataSource.setDriverClassName(OCEANBASE_DRIVER);
        }
        dataSource.setJdbcUrl(url);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        return dataSource;
    }

    public static void closeDataSource(DataSource dataSource) {
        if (dataSource instanceof Closeable) {
            try {
                ((Closeable) dataSource).close();
            } catch (IOException e) {
                log.warn("close data source failed", e);
            }
        }
    }

    /**
     * A password encrypted with the private key that belongs to the public key is decrypted; without a public key
     * the password is taken as plain text.
     */
    public static String decryptPassword(String publicKey, String password) {
        if (publicKey == null || publicKey.isBlank() || password == null || password.isEmpty()) {
            return password;
        }
        try {
            return ConfigTools.decrypt(publicKey, password);
        } catch (Exception e) {
            throw new IllegalArgumentException("decrypt password failed", e);
        }
    }

    /**
     * The same URL with another database, options kept: jdbc:oceanbase://h:p/meta?x=1 gives
     * jdbc:oceanbase://h:p/mysql?x=1.
     */
    public static String replaceDBName(String url, String database) {
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("bad jdbc url: " + url);
        }
        return matcher.group(1) + "/" + database + (matcher.group(3) == null ? "" : matcher.group(3));
    }
}

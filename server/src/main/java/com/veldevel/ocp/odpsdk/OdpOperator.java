/*
 * Base class for proxy operators. The subclass supplies a DataSource through getDataSource, and
 * the constructor wraps it in a JdbcTemplate that every query and update helper shares. The
 * helpers log masked SQL and arguments before delegating to JdbcTemplate. tryGetProxyVersion reads
 * the version through the subclass's queryBinInfo and caches it for later calls.
 */
package com.veldevel.ocp.odpsdk;

import com.veldevel.ocp.common.util.LogContentUtils;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.odpsdk.model.OdpBinInfo;
import com.veldevel.ocp.odpsdk.model.OdpObCluster;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.odpsdk.model.SecurityConfig;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

@Slf4j
public abstract class OdpOperator {

    private DataSource dataSource;
    private JdbcTemplate jdbcTemplate;

    private Version proxyVersion;

    /**
     * getDataSource runs inside the constructor, before any subclass field is initialized, so
     * implementations may rely only on the arguments.
     */
    public OdpOperator(String url, String user, String password) {
        this.dataSource = getDataSource(url, user, password, null);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public OdpOperator(String url, String user, String password, Properties properties) {
        this.dataSource = getDataSource(url, user, password, properties);
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    abstract DataSource getDataSource(String url, String user, String password, Properties properties);

    public abstract void setParameter(String name, String value);

    public abstract void setParameter(OdpParameter odpParameter);

    public abstract void deleteParameter(OdpParameter odpParameter);

    public abstract List<OdpParameter> listParameters();

    public abstract List<OdpParameter> listParametersLike(String key);

    public abstract List<OdpParameter> listParametersByKey(String key);

    public abstract List<OdpParameter> getLayeredParameter(QueryLayeredParameterInput input);

    public abstract void checkConnection();

    public abstract OdpBinInfo queryBinInfo();

    public abstract List<OdpObCluster> queryObClusters();

    public abstract void setSecurityConfig(SecurityConfig config);

    /**
     * Unlike the other helpers, this runs the statement without logging it and takes no bind
     * arguments.
     */
    public void execute(String sql) {
        jdbcTemplate.execute(sql);
    }

    /**
     * Both the SQL text and the arguments are masked before logging, so sensitive literals and
     * bound values stay out of the log.
     */
    public <T> T queryForObject(String sql, RowMapper<T> mapper, Object... args) {
        log.info("[odpsdk] sql: {}, args: {}", LogContentUtils.mask(sql), LogContentUtils.maskSqlArgs(sql, args));
        return jdbcTemplate.queryForObject(sql, mapper, args);
    }

    public <T> List<T> queryForList(String sql, RowMapper<T> mapper, Object... args) {
        log.info("[odpsdk] sql: {}, args: {}", LogContentUtils.mask(sql), LogContentUtils.maskSqlArgs(sql, args));
        return jdbcTemplate.query(sql, mapper, args);
    }

    public int update(String sql, Object... args) {
        log.info("[odpsdk] sql: {}, args: {}", LogContentUtils.mask(sql), LogContentUtils.maskSqlArgs(sql, args));
        return jdbcTemplate.update(sql, args);
    }

    /**
     * Only a successful read is cached. A failure returns empty and is retried on the next call.
     */
    public Optional<Version> tryGetProxyVersion() {
        if (proxyVersion != null) {
            return Optional.of(proxyVersion);
        }
        try {
            OdpBinInfo odpBinInfo = this.queryBinInfo();
            // Any exception from the query or from building the Version is caught below and yields
            // an empty result.
            proxyVersion = new Version(odpBinInfo.getVersionInfo());
            return Optional.of(proxyVersion);
        } catch (Exception e) {
            log.warn("Exception occurs when query proxy version", e);
            return Optional.empty();
        }
    }

}

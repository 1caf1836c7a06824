/*
 * Wraps a Spring JdbcTemplate so that every query, update and execute call logs its SQL first and,
 * on failure, logs a warning and rethrows. When the exception or its direct cause is an
 * SQLException, the failure becomes a BinlogExecuteException with masked SQL and arguments plus
 * the connection settings. Other runtime exceptions pass through unchanged, so callers can still
 * catch Spring types such as EmptyResultDataAccessException. SQL and error text pass through
 * LogContentUtils.mask before they reach the log.
 */
package com.veldevel.ocp.binlogsdk.operator;

import com.veldevel.ocp.common.util.LogContentUtils;

import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

@Slf4j
public class BinlogTemplate {

    /**
     * Only attached to raised exceptions and never used to connect here; the JdbcTemplate owns the
     * connections.
     */
    private final ConnectProperties connectProperties;
    private final JdbcTemplate jdbcTemplate;

    public BinlogTemplate(ConnectProperties connectProperties, JdbcTemplate jdbcTemplate) {
        this.connectProperties = connectProperties;
        this.jdbcTemplate = jdbcTemplate;
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        try {
            printSql(sql);
            return jdbcTemplate.query(sql, rowMapper);
        } catch (Exception e) {
            log.warn("[binlogsdk] query failed, sql: [{}], error message: [{}]",
                LogContentUtils.mask(sql), LogContentUtils.mask(e.getMessage()));
            throw customException(e, sql);
        }
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... args) {
        try {
            printSql(sql, args);
            return jdbcTemplate.query(sql, rowMapper, args);
        } catch (Exception e) {
            log.warn("[binlogsdk] query failed, sql: [{}], error message: [{}]",
                LogContentUtils.mask(sql), LogContentUtils.mask(e.getMessage()));
            throw customException(e, sql, args);
        }
    }

    /**
     * On zero rows, Spring's queryForObject throws EmptyResultDataAccessException. That exception
     * has no SQLException cause, so it is rethrown unchanged and callers can catch it.
     */
    public <T> T queryForObject(String sql, RowMapper<T> rowMapper) {
        try {
            printSql(sql);
            return jdbcTemplate.queryForObject(sql, rowMapper);
        } catch (Exception e) {
            log.warn("[binlogsdk] query failed, sql: [{}], error message: [{}]",
                LogContentUtils.mask(sql), LogContentUtils.mask(e.getMessage()));
            throw customException(e, sql);
        }
    }

    public <T> T queryForObject(String sql, RowMapper<T> rowMapper, Object... args) {
        try {
            printSql(sql, args);
            return jdbcTemplate.queryForObject(sql, rowMapper, args);
        } catch (Exception e) {
            log.warn("[binlogsdk] query failed, sql: [{}], error message: [{}]",
                LogContentUtils.mask(sql), LogContentUtils.mask(e.getMessage()));
            throw customException(e, sql, args);
        }
    }

    public int update(String sql) {
        try {
            printSql(sql);
            return jdbcTemplate.update(sql);
        } catch (Exception e) {
            log.warn("[binlogsdk] update failed, sql: [{}], error message: [{}]",
                LogContentUtils.mask(sql), LogContentUtils.mask(e.getMessage()));
            throw customException(e, sql);
        }
    }

    public int update(String sql, Object... args) {
        try {
            printSql(sql, args);
            return jdbcTemplate.update(sql, args);
        } catch (Exception e) {
            log.warn("[binlogsdk] update failed, sql: [{}], error message: [{}]",
                LogContentUtils.mask(sql), LogContentUtils.mask(e.getMessage()));
            throw customException(e, sql, args);
        }
    }

    /**
     * execute returns no row count, and its failures are logged with the same "update failed" text
     * as update.
     */
    public void execute(String sql) {
        try {
            printSql(sql);
            jdbcTemplate.execute(sql);
        } catch (Exception e) {
            log.warn("[binlogsdk] update failed, sql: [{}], error message: [{}]",
                LogContentUtils.mask(sql), LogContentUtils.mask(e.getMessage()));
            throw customException(e, sql);
        }
    }

    private void printSql(String sql) {
        log.info("[binlogsdk] sql: {}", LogContentUtils.mask(sql));
    }

    /**
     * Arguments are masked together with the SQL text through maskSqlArgs before logging.
     */
    private void printSql(String sql, Object[] args) {
        log.info("[binlogsdk] sql: {}, args: {}", LogContentUtils.mask(sql), LogContentUtils.maskSqlArgs(sql, args));
    }

    private RuntimeException customException(Exception ex, String sql) {
        return customException(ex, sql, null);
    }

    /**
     * Checks the exception itself, then only its direct cause. JdbcTemplate translates
     * SQLExceptions into DataAccessException subclasses that keep the original as cause, so both
     * paths end in BinlogExecuteException. Anything else is returned cast to RuntimeException and
     * rethrown as it is.
     */
    private RuntimeException customException(Exception ex, String sql, Object[] args) {
        if (ex instanceof SQLException) {
            return customException((SQLException) ex, sql, args);
        }
        if (ex.getCause() instanceof SQLException) {
            return customException((SQLException) ex.getCause(), sql, args);
        }
        return (RuntimeException) ex;
    }

    /**
     * Both stored fields are the masked forms of the statement and its arguments; args stays null
     * for statements run without bound arguments.
     */
    private BinlogExecuteException customException(SQLException ex, String sql, @Nullable Object[] args) {
        if (args != null) {
            return new BinlogExecuteException(connectProperties, LogContentUtils.mask(sql),
                LogContentUtils.maskSqlArgs(sql, args), ex);
        } else {
            return new BinlogExecuteException(connectProperties, LogContentUtils.mask(sql), null, ex);
        }
    }
}

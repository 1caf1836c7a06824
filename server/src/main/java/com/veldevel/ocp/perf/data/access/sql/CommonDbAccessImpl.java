package com.veldevel.ocp.perf.data.access.sql;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Session-level queries on the monitordb.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class CommonDbAccessImpl implements CommonAccess {

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * FOUND_ROWS() of the session's last SQL_CALC_FOUND_ROWS query. A pooled connection is not
     * pinned between calls, so callers run both on one transaction's connection.
     */
    @Override
    public Long foundRowsOrElse(Long defaultValue) {
        Long rows = monitorJdbcTemplate.queryForObject("SELECT FOUND_ROWS()", Long.class);
        return rows == null ? defaultValue : rows;
    }

    @Override
    public String getVersionComment() {
        return monitorJdbcTemplate.queryForObject("SELECT @@version_comment", String.class);
    }
}

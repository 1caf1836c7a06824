package com.veldevel.ocp.perf.sql;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings of the SQL stat queries on the monitordb.
 */
@Getter
@Component
public class SqlStatProperties {

    /**
     * Version of the monitordb schema; versions before 2.2.0 keep the 1.4.7x snapshot rules.
     */
    @Value("${ocp.perf.sql.monitor-version:4.0.0}")
    private String versionOfMonitor;

    /**
     * Query timeout in microseconds.
     */
    @Value("${ocp.perf.sql.query-timeout:30000000}")
    private Integer queryTimeout;
}

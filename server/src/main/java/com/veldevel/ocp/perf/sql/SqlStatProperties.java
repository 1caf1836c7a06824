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

    /**
     * Window of the SQL counts of the SQL overview, in hours back from its end time.
     */
    @Value("${ocp.perf.oas.query-interval-for-sql-in-hours:24}")
    private Integer oasQueryIntervalForSqlInHours;

    /**
     * Window of the outline (optimized SQL) counts of the SQL overview, in days back from its end time.
     */
    @Value("${ocp.perf.oas.query-interval-for-optimized-in-days:7}")
    private Integer oasQueryIntervalForOptimizedInDays;

    /**
     * How far back a SQL must not have been seen to count as new.
     */
    private java.time.Duration newSqlMaxQueryRange;

    @Value("${ocp.perf.sql.new-sql-max-query-range:7d}")
    void setNewSqlMaxQueryRange(String value) {
        this.newSqlMaxQueryRange = org.springframework.boot.convert.DurationStyle.detectAndParse(value);
    }
}

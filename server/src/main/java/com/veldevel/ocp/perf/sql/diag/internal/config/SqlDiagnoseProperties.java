package com.veldevel.ocp.perf.sql.diag.internal.config;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings of the SQL diagnosis services (ocp.perf.sql-diag.*).
 */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.perf.sql-diag")
public class SqlDiagnoseProperties {

    /**
     * Timeout of the monitordb queries, microseconds.
     */
    private Integer queryTimeout = 30_000_000;

    private Long explainCacheSize = 10000L;

    private Duration explainCacheExpiration = Duration.ofHours(1);

    private Long indexCacheSize = 10000L;

    private Duration indexCacheExpiration = Duration.ofMinutes(10);

    private Long resourceOperatorCacheSize = 100L;

    private Duration resourceOperatorCacheExpiration = Duration.ofMinutes(10);

    /**
     * Names of tenants that are not diagnosed.
     */
    private Set<String> whiteListOfTenant = Collections.emptySet();

    /**
     * Whether tenants of standby clusters are diagnosed too.
     */
    private boolean diagnoseStandByCluster = false;
}

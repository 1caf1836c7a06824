/*
 * Holds the filters for one SQL summary query over a cluster, tenant and time window, built
 * through the Lombok builder.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
@Builder
public class SqlAuditSqlSummeryQueryParam {
    @NonNull
    public Long obClusterId;

    @NonNull
    public String clusterName;

    @NonNull
    public Long obTenantId;

    public Long obDbId;

    @NonNull
    public String sqlId;

    public int level = 0;

    @NonNull
    public Long startTimeUs;

    @NonNull
    public Long endTimeUs;

    /**
     * When the builder is not given a timeout, it uses 30000000.
     */
    @Builder.Default
    public Integer timeout = 30000000;
}

/*
 * Carries the parameters of a tenant summary query: snapshot IDs, end interval times, cluster ID
 * and name, and a timeout.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * The nested builder is named Builder, so the Lombok annotations are fully qualified.
 */
@lombok.Builder(builderClassName = "Builder")
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class SqlAuditTenantSummaryQueryParam {

    /**
     * Null lists make build() and the setters throw NullPointerException; empty lists pass.
     */
    @NonNull
    public List<String> snapshotIdList;
    @NonNull
    public List<Long> endIntervalTimes;
    @NonNull
    public Long obClusterId;
    @NonNull
    public String clusterName;
    /**
     * build() sets 30000000 unless timeout(...) is called.
     */
    @lombok.Builder.Default
    public Integer timeout = 30000000;

}

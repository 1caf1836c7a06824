/*
 * Builder-built value of cluster, tenant, database and table identifiers.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class QueryTableStatisticsParam {

    @NonNull
    public Long clusterId;
    public String clusterName;
    /**
     * Required: build() throws NullPointerException when this is unset, unlike clusterName and
     * obDbId.
     */
    @NonNull
    public Long obTenantId;
    public Long obDbId;
    @NonNull
    public String databaseName;
    @NonNull
    public String tableName;
}

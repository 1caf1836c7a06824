/*
 * Bundles cluster, tenant, database and table identifiers into a Lombok value object that is
 * created through its builder.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class QueryTableSchemaParam {

    @NonNull
    public Long clusterId;
    public String clusterName;
    @NonNull
    public Long obTenantId;
    public Long obDbId;
    @NonNull
    public String databaseName;
    @NonNull
    public String tableName;
    public Long tenantId;

}

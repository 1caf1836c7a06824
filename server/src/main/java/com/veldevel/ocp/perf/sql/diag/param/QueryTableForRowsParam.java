/*
 * Holds cluster, tenant and limit values for a table-rows query, built with a Lombok builder.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryTableForRowsParam {
    public Long obClusterId;
    public Long obTenantId;
    public Integer rowsLimit;
    public Integer tableLimit;
}

/*
 * Lombok holder of a text query bounded by collectTimeUs, a length and a limit.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQL texts collected since collectTimeUs.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlTextGroup {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long collectTimeUs;
    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    public Boolean fromTimeIncluded;
    public Long length;
    public Long limit;
    public Integer timeout;
}

/*
 * Lombok holder of the filters for looking up SQL text, including database and user ids and a
 * length.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Any recorded text of one SQL.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlTextAny {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obDbId;
    public Long obUserId;
    public String dbName;
    public String sqlId;
    public Long length;
    public Long startTimeUs;
    public Long endTimeUs;
    /**
     * Primitive boolean, so an unset dynamicSql reads false, not null, unlike every other field
     * here.
     */
    public boolean dynamicSql;
    public Integer timeout;
}

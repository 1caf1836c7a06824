package com.veldevel.ocp.perf.sql.monitordb.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Raw SQL stat rows summed per database, user and SQL over [startTimeUs, endTimeUs), largest CPU time first.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QuerySqlAuditRawStatGroupBy {
    public Integer level;
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public List<Long> obServerIdList;
    public Long obDbId;
    public String dbName;
    public String sqlId;
    public String sqlText;
    public Boolean includeInner;
    public Long startTimeUs;
    public Long endTimeUs;
    public Long limit;
    public boolean dynamicSql;
    public Integer timeout;
}

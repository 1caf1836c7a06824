/*
 * Lombok parameter object holding the window of interest and the start of an earlier comparison
 * window, each as collect time and time, with server, inner, text and limit filters; all boxed, so
 * unset fields are null.
 */
package com.veldevel.ocp.perf.sql.monitordb.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SQLs first seen in a window compared with an earlier one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryNewSqlParam {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long startCollectTime;
    public Long endCollectTime;
    public Long startTime;
    public Long endTime;
    public Long compareStartCollectTime;
    public Long compareStartTime;
    public Boolean includeInner;
    public String sqlText;
    public Long limit;
}

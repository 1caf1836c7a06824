/*
 * Declares queries over sample rows, many of which take QuerySqlAuditSampleGroupBy; three of them
 * come paired with a FromStatistics twin of identical signature, so the caller picks the source by
 * method name rather than by a flag.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.SlowSqlAlarmEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleEntityParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditSampleRawTextList;

import java.util.List;

public interface SqlAuditSampleDataAccess {

    void deleteAll();

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditSampleGroupBy param);

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlIdFromStatistics(QuerySqlAuditSampleGroupBy param);

    List<SqlAuditSampleEntity> queryList(QuerySqlAuditSampleList param);

    List<String> querySampleRawTextList(QuerySqlAuditSampleRawTextList param);

    Integer queryCount(QuerySqlAuditSampleGroupBy param);

    Integer queryCountFromStatistics(QuerySqlAuditSampleGroupBy param);

    List<SlowSqlAlarmEntity> querySlowSqlForAlarm(QuerySqlAuditSampleGroupBy param);

    List<SlowSqlAlarmEntity> querySlowSqlForAlarmFromStatistics(QuerySqlAuditSampleGroupBy param);

    SqlAuditSampleEntity queryByTraceId(QuerySqlAuditSampleEntityParam param);

    /**
     * Returns sql.entity.TenantSlowSqlStatEntity, a different class from the oas.entity type of
     * the same simple name used by OasSampleDataAccess, and has no two-argument default, so
     * callers pass both cluster arguments.
     */
    List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    List<TenantSlowSqlStatEntity> countUserSqlGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String clusterName);

    /**
     * Yields SqlAlarmDataAggregateEntity, the type that SqlAlarmDataAggregateAccess saves, with a
     * similar filter except that no event name is passed.
     */
    List<SqlAlarmDataAggregateEntity> queryTenantSlowSqlCountForAlarm(Long clusterId, String tenantName,
            Long startTimeUs, Long endTimeUs, List<Long> alarmSqlIds);
}

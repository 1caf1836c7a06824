/*
 * Declares reads and writes for SqlAuditRawStatEntity rows: time-bound lookups and a rollup keyed
 * by cluster, tenant, compressSeq and server address, single and batch writes, and many queries
 * sharing QuerySqlAuditRawStatList or QuerySqlAuditRawStatGroupBy.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatForHighRiskSqlEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlAuditStatParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatGroupBy;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditRawStatBatch;

import java.util.List;

public interface SqlAuditRawStatAccess {

    /**
     * clusterId and tenantId are Integer here, while DynamicSqlAccess in this package takes
     * clusterId as Long, so a caller holding Long ids must narrow them, and values past the int
     * range would not fit. The min lookup has only a lower bound, startTimeUs; the two max lookups
     * below also take endTimeUs.
     */
    Long selectMinStartTimeUs(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp, Long svrPort,
            Long startTimeUs);

    Long selectMaxStartTimeUs(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp, Long svrPort,
            Long startTimeUs, Long endTimeUs);

    Long selectMaxEndTimeUs(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp, Long svrPort,
            Long startTimeUs, Long endTimeUs);

    int rollupServerSide(Integer clusterId, Integer tenantId, Long compressSeq, String svrIp,
            Long svrPort, Long startTimeUs, Long endTimeUs, int limit);

    void replace(SqlAuditRawStatEntity sqlAuditRawStatEntity);

    void saveBatch(SqlAuditRawStatBatch param);

    List<SqlAuditRawStatEntity> queryGroupByDbUserSqlId(QuerySqlAuditRawStatGroupBy param);

    List<SqlAuditRawStatEntity> queryList(QuerySqlAuditRawStatList param);

    List<SqlAuditRawStatEntity> queryListForSqlList(QuerySqlAuditRawStatList param);

    List<SqlAuditRawStatEntity> querySimplifiedList(QuerySqlAuditRawStatList param);

    List<SqlAuditRawStatEntity> queryForPerfDegradationDetection(QuerySqlAuditRawStatList param);

    List<SqlAuditRawStatEntity> queryForIndexDetection(QuerySqlAuditRawStatList param);

    List<SqlAuditRawStatEntity> queryForRowLockContentionHighDetection(QuerySqlAuditRawStatList param);

    /**
     * Takes the list-query parameter type but returns one entity, so the caller gets no indication
     * of how many rows matched.
     */
    SqlAuditRawStatEntity queryBySql(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryForExecutionSpikeDetection(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryByBatch(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryForCpuTimeProportionHighDetection(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatEntity> queryGroupBySqlId(QuerySqlAuditRawStatGroupBy query);

    /**
     * deleteAll and count are the only methods here that take no arguments, so no cluster, tenant
     * or time filter can reach them.
     */
    void deleteAll();

    int count();

    List<SqlAuditRawStatEntity> queryForUpdateWithUnnecessaryPartitionDetection(QuerySqlAuditRawStatList query);

    List<SqlAuditRawStatForHighRiskSqlEntity> queryHighRiskStatByTenant(
            QueryHighRiskSqlAuditStatParam queryInnerSqlAuditParam);
}

/*
 * Declares lookups and a batch write for SqlTextEntity, plus queries that return other shapes:
 * high-risk diagnosis rows, raw stat rows for new SQL, and NewSqlLabelStat lists.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.HighRiskSqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

import java.util.List;
import java.util.Map;

public interface SqlTextAccess {

    List<SqlTextEntity> queryGroup(QuerySqlTextGroup query);

    SqlTextEntity queryAny(QuerySqlTextAny querySqlTextAny);

    List<SqlTextEntity> queryBySqlIds(QuerySqlTextListBySqlIds query);

    /**
     * Unlike DynamicSqlAccess, no default overload splits the list by a batch size first, so
     * callers control chunking themselves.
     */
    void batchReplaceInto(List<SqlTextEntity> entities);

    List<SqlTextEntity> listUnparsedSqlByTenant(Long clusterId, String tenantName, Long startTimeUs, Long endTimeUs,
            Integer existOceanBaseOffset, Integer newOceanBaseOffset);

    List<HighRiskSqlDiagnosisEntity> listHighRiskSql(QueryHighRiskSqlParam query);

    List<SqlAuditRawStatEntity> listNewSqlStat(QueryNewSqlParam query);

    /**
     * The thresholds arrive as separate boxed Long arguments together with a Long-to-String
     * labelMap, so the compiler accepts null for any of them, and the implementation decides how
     * null is handled.
     */
    List<NewSqlLabelStat> getNewSql(Long clusterId, String tenantName, Long startTimeUs, Long endTimeUs,
            Long tenantId, Long runningMinutes, Long minExecutionCount, Long sqlIdCount, Long totalExecutionCount,
            Map<Long, String> labelMap);

}

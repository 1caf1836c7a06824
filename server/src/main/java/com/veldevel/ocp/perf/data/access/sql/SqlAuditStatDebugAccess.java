/*
 * Declares two queries that return SqlAuditStatKey lists from one QuerySqlTextMissing parameter,
 * plus three report queries on SqlAuditStatTestParam: a single tenant summary and tenant-level and
 * cluster-level top lists.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatKey;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;

import java.util.List;

public interface SqlAuditStatDebugAccess {

    List<SqlAuditStatKey> queryAllFromSqlAudit(QuerySqlTextMissing query);

    List<SqlAuditStatKey> queryAllFromSqlText(QuerySqlTextMissing query);

    SqlAuditStatEntity queryTenantSummaryForReport(SqlAuditStatTestParam param);

    List<SqlAuditStatEntity> queryTenantTopForReport(SqlAuditStatTestParam param);

    List<SqlAuditStatEntity> queryClusterTopForReport(SqlAuditStatTestParam param);
}

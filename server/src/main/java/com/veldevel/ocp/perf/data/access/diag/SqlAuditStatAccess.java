/*
 * Stores and queries aggregated SQL audit statistics: a batch insert, a snapshot read and replace
 * driven by one query parameter type, a single-row query, and separate report and tenant-summary
 * reads.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.model.SqlAuditStatQueryForReport;
import com.veldevel.ocp.perf.sql.diag.param.SqlAuditTenantSummaryQueryParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.List;

public interface SqlAuditStatAccess {

    List<SqlAuditStatEntity> queryForSnapshot(SqlAuditStatQueryParam queryParam);

    /**
     * Writes a whole list in one call.
     */
    void batchInsert(List<SqlAuditStatEntity> entities);

    /**
     * Takes the same parameter type as queryForSnapshot and query, so one parameter object can
     * drive the read and the replace of a snapshot.
     */
    void replaceSnapshot(SqlAuditStatQueryParam queryParam);

    SqlAuditStatEntity query(SqlAuditStatQueryParam queryParam);

    List<SqlAuditStatEntity> queryForReport(SqlAuditStatQueryForReport sqlAuditQueryParam);

    /**
     * Takes no filter.
     */
    void deleteAll();

    List<SqlAuditStatEntity> queryTenantSummary(SqlAuditTenantSummaryQueryParam queryParam);
}

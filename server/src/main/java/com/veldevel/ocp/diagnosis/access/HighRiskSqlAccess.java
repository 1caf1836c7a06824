/*
 * Declares lookups for high-risk SQL driven by one ClusterHighRiskSqlParam: counts grouped by
 * tenant, plus SQL entity lists drawn from text and from audit sources.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.SqlEntity;
import com.veldevel.ocp.diagnosis.entity.TenantHighRiskSqlStatEntity;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterHighRiskSqlParam;

import java.util.List;

public interface HighRiskSqlAccess {
    List<TenantHighRiskSqlStatEntity> countGroupByTenant(ClusterHighRiskSqlParam param);

    List<SqlEntity> listHighRiskSqlText(ClusterHighRiskSqlParam param);

    List<SqlEntity> listHighRiskSqlAudit(ClusterHighRiskSqlParam param);
}

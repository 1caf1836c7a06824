/*
 * Declares three queries that all take the same ClusterHighRiskSqlParam: one returns per-tenant
 * TenantHighRiskSqlStatEntity rows and two return SqlEntity lists, so a single parameter object
 * can drive all three.
 */
package com.veldevel.ocp.perf.data.access.oas;

import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantHighRiskSqlStatEntity;
import com.veldevel.ocp.perf.oas.monitordb.param.ClusterHighRiskSqlParam;

import java.util.List;

public interface OasHighRiskSqlAccess {

    List<TenantHighRiskSqlStatEntity> countGroupByTenant(ClusterHighRiskSqlParam param);

    List<SqlEntity> listHighRiskSqlText(ClusterHighRiskSqlParam param);

    List<SqlEntity> listHighRiskSqlAudit(ClusterHighRiskSqlParam param);

}

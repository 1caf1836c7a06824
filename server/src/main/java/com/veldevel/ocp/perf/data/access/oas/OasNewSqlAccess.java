/*
 * Declares two queries sharing one ClusterNewSqlParam, a per-tenant count as
 * TenantNewSqlStatEntity rows and a SqlEntity list, so one parameter object serves both.
 */
package com.veldevel.ocp.perf.data.access.oas;

import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantNewSqlStatEntity;
import com.veldevel.ocp.perf.oas.monitordb.param.ClusterNewSqlParam;

import java.util.List;

public interface OasNewSqlAccess {
    List<TenantNewSqlStatEntity> countGroupByTenant(ClusterNewSqlParam param);

    List<SqlEntity> listNewSql(ClusterNewSqlParam param);

}

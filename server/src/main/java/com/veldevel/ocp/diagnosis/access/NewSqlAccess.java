/*
 * Declares lookups for new SQL driven by one ClusterNewSqlParam: counts grouped by tenant and the
 * list of new SQL entities.
 */
package com.veldevel.ocp.diagnosis.access;

import com.veldevel.ocp.diagnosis.entity.SqlEntity;
import com.veldevel.ocp.diagnosis.entity.TenantNewSqlStatEntity;
import com.veldevel.ocp.diagnosis.monitordb.param.ClusterNewSqlParam;

import java.util.List;

public interface NewSqlAccess {
    List<TenantNewSqlStatEntity> countGroupByTenant(ClusterNewSqlParam param);

    List<SqlEntity> listNewSql(ClusterNewSqlParam param);
}

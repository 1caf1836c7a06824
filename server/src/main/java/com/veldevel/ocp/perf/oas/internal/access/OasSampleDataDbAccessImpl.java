/*
 * Counts slow SQL per tenant in a time window by reading rows from both the v1 and v2 sample DAOs,
 * merging them, dropping duplicates and grouping by tenant key, so each tenant's count is the
 * number of distinct rows across both sources. A second query takes ready-made counts from v1
 * alone, and the two-argument overload reuses the merging path with no cluster filter arguments.
 */
package com.veldevel.ocp.perf.oas.internal.access;

import com.veldevel.ocp.perf.data.access.oas.OasSampleDataAccess;
import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantSlowSqlStatEntity;
import com.veldevel.ocp.perf.oas.monitordb.dao.OasSampleDao;
import com.veldevel.ocp.perf.oas.monitordb.dao.OasSampleV2Dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * Registered only when ocp.env is not "oas", compared case-insensitively. Combines the v1 and v2
 * sample DAOs.
 */
@Service
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
public class OasSampleDataDbAccessImpl implements OasSampleDataAccess {

    @Autowired
    private OasSampleDao dao;
    @Autowired
    private OasSampleV2Dao dao2;


    @Override
    public List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs,
            Long obClusterId, String clusterName) {
        List<SqlEntity> result = new ArrayList<>();
        List<SqlEntity> tenantSlowSqlStatEntities1 = dao.countGroupByTenant(startTimeUs, endTimeUs, obClusterId,
                clusterName);
        List<SqlEntity> tenantSlowSqlStatEntities2 = dao2.countGroupByTenant(startTimeUs, endTimeUs, obClusterId,
                clusterName);
        // CollectionUtils.isEmpty treats null as empty, so a DAO that returns null or nothing adds
        // no rows.
        if (!CollectionUtils.isEmpty(tenantSlowSqlStatEntities1)) {
            result.addAll(tenantSlowSqlStatEntities1);
        }
        if (!CollectionUtils.isEmpty(tenantSlowSqlStatEntities2)) {
            result.addAll(tenantSlowSqlStatEntities2);
        }
        // With no rows from either DAO, grouping is skipped and an empty list comes back rather
        // than null.
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }
        // distinct runs before grouping, so a row returned by both DAOs, equal by SqlEntity
        // equality, counts once for its tenant.
        return result.stream().distinct()
                .collect(Collectors.groupingBy(SqlEntity::getTenantKey))
                .values().stream()
                .map(list -> {
                    // groupingBy never makes an empty group, so index 0 exists, and the first
                    // row's cluster id, name and tenant id label the whole group. Example: v1
                    // gives rows A and B and v2 gives B and C for one tenant, plus D for another;
                    // after distinct the counts are 3 and 1.
                    SqlEntity sqlEntity = list.get(0);
                    return new TenantSlowSqlStatEntity(sqlEntity.getObClusterId(), sqlEntity.getClusterName(),
                            sqlEntity.getObTenantId(), Long.parseLong(String.valueOf(list.size())));
                }).collect(Collectors.toList());
    }

    /**
     * Reads only the v1 DAO, which already returns per-tenant counts.
     */
    @Override
    public List<TenantSlowSqlStatEntity> countGroupByTenantFromStatistics(Long startTimeUs,
            Long endTimeUs, Long obClusterId, String clusterName) {
        return dao.countGroupByTenantFromStatistics(startTimeUs, endTimeUs, obClusterId, clusterName);
    }


    /**
     * Passes a null cluster id and name to the four-argument overload.
     */
    @Override
    public List<TenantSlowSqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs) {
        return countGroupByTenant(startTimeUs, endTimeUs, null, null);
    }
}

/*
 * Answers new-SQL queries by calling listNewSql with the same arguments on two DAOs, a base one
 * and a V2 one, and merging their rows. countGroupByTenant turns the merged rows into per-tenant
 * counts. listNewSql returns the merged rows without duplicates. The bean is registered only when
 * the ocp.env property does not equal "oas", ignoring case.
 */
package com.veldevel.ocp.perf.oas.internal.access;

import com.veldevel.ocp.perf.data.access.oas.OasNewSqlAccess;
import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantNewSqlStatEntity;
import com.veldevel.ocp.perf.oas.monitordb.dao.OasNewSqlDao;
import com.veldevel.ocp.perf.oas.monitordb.dao.OasNewSqlV2Dao;
import com.veldevel.ocp.perf.oas.monitordb.param.ClusterNewSqlParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
public class OasNewSqlDbAccessImpl implements OasNewSqlAccess {

    @Autowired
    private OasNewSqlDao dao;
    @Autowired
    private OasNewSqlV2Dao dao2;


    @Override
    public List<TenantNewSqlStatEntity> countGroupByTenant(ClusterNewSqlParam param) {
        List<SqlEntity> tenantNewSqlStatEntities = new ArrayList<>();
        // Counting is built on the same DAO listNewSql query used below, with the queried window
        // and both compare start times taken from param.
        List<SqlEntity> tenantNewSqlStatEntities1 = dao.listNewSql(
                param.getStartTime(), param.getEndTime(), param.getStartCollectTime(), param.getEndCollectTime(),
                param.getCompareStartCollectTime(), param.getCompareStartTime(), param.getObClusterId(),
                param.getClusterName(), param.getTimeout());
        List<SqlEntity> tenantNewSqlStatEntities2 = dao2.listNewSql(
                param.getStartTime(), param.getEndTime(), param.getStartCollectTime(), param.getEndCollectTime(),
                param.getCompareStartCollectTime(), param.getCompareStartTime(), param.getObClusterId(),
                param.getClusterName(), param.getTimeout());
        // Null or empty DAO results are skipped, and when both sides are empty the method returns
        // an empty list before grouping.
        if (!CollectionUtils.isEmpty(tenantNewSqlStatEntities1)) {
            tenantNewSqlStatEntities.addAll(tenantNewSqlStatEntities1);
        }
        if (!CollectionUtils.isEmpty(tenantNewSqlStatEntities2)) {
            tenantNewSqlStatEntities.addAll(tenantNewSqlStatEntities2);
        }
        if (CollectionUtils.isEmpty(tenantNewSqlStatEntities)) {
            return Collections.emptyList();
        }

        // One entity per tenant key, with identifiers from the group's first row and the group
        // size as count; without distinct, rows that both DAOs return are counted twice, e.g. the
        // same 2 rows from each DAO give a count of 4.
        return tenantNewSqlStatEntities.stream()
                .collect(Collectors.groupingBy(SqlEntity::getTenantKey))
                .values().stream()
                .map(list -> {
                    SqlEntity sqlEntity = list.get(0);
                    return new TenantNewSqlStatEntity(sqlEntity.getObClusterId(), sqlEntity.getClusterName(),
                            sqlEntity.getObTenantId(), Long.parseLong(String.valueOf(list.size())));
                }).collect(Collectors.toList());
    }


    @Override
    public List<SqlEntity> listNewSql(ClusterNewSqlParam param) {
        List<SqlEntity> sqlEntities = new ArrayList<>();
        // Identical arguments to the counting query, so the list and the per-tenant counts
        // describe the same window.
        List<SqlEntity> sqlEntities1 = dao.listNewSql(
                param.getStartTime(), param.getEndTime(), param.getStartCollectTime(), param.getEndCollectTime(),
                param.getCompareStartCollectTime(), param.getCompareStartTime(), param.getObClusterId(),
                param.getClusterName(), param.getTimeout());
        List<SqlEntity> sqlEntities2 = dao2.listNewSql(
                param.getStartTime(), param.getEndTime(), param.getStartCollectTime(), param.getEndCollectTime(),
                param.getCompareStartCollectTime(), param.getCompareStartTime(), param.getObClusterId(),
                param.getClusterName(), param.getTimeout());
        if (!CollectionUtils.isEmpty(sqlEntities1)) {
            sqlEntities.addAll(sqlEntities1);
        }
        if (!CollectionUtils.isEmpty(sqlEntities2)) {
            sqlEntities.addAll(sqlEntities2);
        }
        if (CollectionUtils.isEmpty(sqlEntities)) {
            return Collections.emptyList();
        }
        // distinct relies on SqlEntity.equals and keeps the first occurrence, so a row returned by
        // both DAOs survives once, as the base DAO's copy.
        return sqlEntities.stream().distinct().collect(Collectors.toList());
    }
}

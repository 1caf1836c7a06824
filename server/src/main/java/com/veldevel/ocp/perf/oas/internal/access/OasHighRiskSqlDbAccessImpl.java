/*
 * Answers high-risk SQL queries by reading from two DAOs, a base one and a V2 one, and merging
 * their rows. countGroupByTenant turns the merged rows into per-tenant counts, and
 * listHighRiskSqlText returns them without duplicates. listHighRiskSqlAudit reads only the base
 * DAO. The bean is registered only when the ocp.env property does not equal "oas", ignoring case.
 */
package com.veldevel.ocp.perf.oas.internal.access;

import com.veldevel.ocp.perf.data.access.oas.OasHighRiskSqlAccess;
import com.veldevel.ocp.perf.oas.entity.SqlEntity;
import com.veldevel.ocp.perf.oas.entity.TenantHighRiskSqlStatEntity;
import com.veldevel.ocp.perf.oas.monitordb.dao.OasHighRiskSqlDao;
import com.veldevel.ocp.perf.oas.monitordb.dao.OasHighRiskSqlV2Dao;
import com.veldevel.ocp.perf.oas.monitordb.param.ClusterHighRiskSqlParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
public class OasHighRiskSqlDbAccessImpl implements OasHighRiskSqlAccess {
    @Autowired
    private OasHighRiskSqlDao access;
    @Autowired
    private OasHighRiskSqlV2Dao accessV2;

    @Override
    public List<TenantHighRiskSqlStatEntity> countGroupByTenant(ClusterHighRiskSqlParam param) {
        List<SqlEntity> tenantHighRiskSqlStatEntities = new ArrayList<>();
        List<SqlEntity> tenantHighRiskSqlStatEntities1 = access.countGroupByTenant(param.getStartTime(),
                param.getEndTime(), param.getStartCollectTime(), param.getEndCollectTime(), param.getObClusterId(),
                param.getClusterName());
        List<SqlEntity> tenantHighRiskSqlStatEntities2 = accessV2.countGroupByTenant(param.getStartTime(),
                param.getEndTime(), param.getStartCollectTime(), param.getEndCollectTime(), param.getObClusterId(),
                param.getClusterName());
        // Null or empty results from either DAO are skipped, so one side returning nothing still
        // yields the other side's rows.
        if (!CollectionUtils.isEmpty(tenantHighRiskSqlStatEntities1)) {
            tenantHighRiskSqlStatEntities.addAll(tenantHighRiskSqlStatEntities1);
        }
        if (!CollectionUtils.isEmpty(tenantHighRiskSqlStatEntities2)) {
            tenantHighRiskSqlStatEntities.addAll(tenantHighRiskSqlStatEntities2);
        }
        if (CollectionUtils.isEmpty(tenantHighRiskSqlStatEntities)) {
            return Collections.emptyList();
        }

        // Each tenant key becomes one entity that takes its cluster id, cluster name and tenant id
        // from the group's first row and uses the group size as count; e.g. 3 rows for one key and
        // 1 for another give counts 3 and 1. No distinct is applied, so a row both DAOs return is
        // counted twice, and the output order follows groupingBy's map.
        return tenantHighRiskSqlStatEntities.stream()
                .collect(Collectors.groupingBy(SqlEntity::getTenantKey))
                .values().stream()
                .map(list -> {
                    SqlEntity sqlEntity = list.get(0);
                    return new TenantHighRiskSqlStatEntity(sqlEntity.getObClusterId(), sqlEntity.getClusterName(),
                            sqlEntity.getObTenantId(), Long.parseLong(String.valueOf(list.size())));
                }).collect(Collectors.toList());
    }

    @Override
    public List<SqlEntity> listHighRiskSqlText(ClusterHighRiskSqlParam param) {
        List<SqlEntity> sqlEntities = new ArrayList<>();
        // Here the argument order starts with cluster id and name, unlike countGroupByTenant where
        // the time ranges come first, so each call must match its own DAO signature.
        List<SqlEntity> sqlEntities1 = access.listHighRiskSqlText(
                param.getObClusterId(), param.getClusterName(), param.getStartCollectTime(), param.getEndCollectTime(),
                param.getStartTime(), param.getEndTime(), param.getTimeout());
        List<SqlEntity> sqlEntities2 = accessV2.listHighRiskSqlText(
                param.getObClusterId(), param.getClusterName(), param.getStartCollectTime(), param.getEndCollectTime(),
                param.getStartTime(), param.getEndTime(), param.getTimeout());
        if (!CollectionUtils.isEmpty(sqlEntities1)) {
            sqlEntities.addAll(sqlEntities1);
        }
        if (!CollectionUtils.isEmpty(sqlEntities2)) {
            sqlEntities.addAll(sqlEntities2);
        }
        // distinct uses SqlEntity.equals and keeps the first occurrence, so a row that both DAOs
        // return is kept once, from the base DAO.
        return sqlEntities.stream().distinct().collect(Collectors.toList());
    }

    @Override
    public List<SqlEntity> listHighRiskSqlAudit(ClusterHighRiskSqlParam param) {
        return access.listHighRiskSqlAudit(
                param.getObClusterId(), param.getClusterName(), param.getStartCollectTime(), param.getEndCollectTime(),
                param.getStartTime(), param.getEndTime(), param.getTimeout());
    }
}

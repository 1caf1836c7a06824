/*
 * Static conversions with no shared state between monitordb stat rows, diagnosis rows, alarm label
 * maps, snapshot query parameters and plan summaries. toBaseDiagnosisEntity seeds a diagnosis from
 * a raw stat row. toBaseAlarmLabels later turns such a diagnosis into string labels, once the
 * cluster, tenant and text fields it reads have been filled in. The other two build a stat query
 * for one tenant window and shorten explain rows into plan summaries.
 */
package com.veldevel.ocp.perf.sql.diag.util;

import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.entity.PlanPhysicalExplainEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.PlanOperationSummery;
import com.veldevel.ocp.perf.sql.param.SqlAuditStatQueryParam;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Conversions between stat rows, diagnosis rows, alarm labels and query parameters.
 */
public final class SqlDiagnoseDataConverter {

    /**
     * Private so the class is used only through its static methods.
     */
    private SqlDiagnoseDataConverter() {
    }

    /**
     * A diagnosis row carrying the stat row's ids and totals; the stat row itself is kept for the
     * later text lookup.
     */
    public static SqlDiagnosisEntity toBaseDiagnosisEntity(SqlAuditRawStatEntity entity) {
        // The row's exec counter lands in execs, and every other id and total keeps its name; a
        // null entity throws NullPointerException on the first getter.
        return SqlDiagnosisEntity.builder()
                .obClusterId(entity.getObClusterId())
                .clusterName(entity.getClusterName())
                .obTenantId(entity.getObTenantId())
                .obServerId(entity.getObServerId())
                .obDbId(entity.getObDbId())
                .sqlId(entity.getSqlId())
                .dbName(entity.getDbName())
                .userName(entity.getUserName())
                .execs(entity.getExec())
                .cpuTimeUs(entity.getCpuTimeUs())
                .elapsedTimeUs(entity.getElapsedTimeUs())
                .getPlanTimeUs(entity.getGetPlanTimeUs())
                .dbTimeUs(entity.getDbTimeUs())
                .firstExecuteTime(entity.getFirstExecuteTime())
                .lastExecuteTime(entity.getLastExecuteTime())
                .planId(entity.getPlanId())
                .firstLoadTime(entity.getFirstLoadTime())
                .innerSqlCount(entity.getInnerSqlCount())
                .sqlAuditRawStatEntity(entity)
                .build();
    }

    /**
     * Labels naming the cluster, tenant, database and SQL of a diagnosis.
     */
    public static OcpLabels toBaseAlarmLabels(SqlDiagnosisEntity diagnosis) {
        // A fresh label map per call, filled in a fixed key order.
        OcpLabels labels = new OcpLabels();
        // Unset fields give no key at all rather than a "null" value, so readers must allow any of
        // these keys to be absent.
        putIfNotNull(labels, "ob_cluster_id", diagnosis.getObClusterId());
        putIfNotNull(labels, "ob_cluster_name", diagnosis.getClusterName());
        putIfNotNull(labels, "cluster_id", diagnosis.getClusterId());
        putIfNotNull(labels, "ob_tenant_id", diagnosis.getObTenantId());
        putIfNotNull(labels, "tenant_name", diagnosis.getTenantName());
        putIfNotNull(labels, "tenant_id", diagnosis.getTenantId());
        putIfNotNull(labels, "ob_server_id", diagnosis.getObServerId());
        putIfNotNull(labels, "db_name", diagnosis.getDbName());
        putIfNotNull(labels, "user_name", diagnosis.getUserName());
        putIfNotNull(labels, "sql_id", diagnosis.getSqlId());
        putIfNotNull(labels, "sql_text_short", diagnosis.getSqlTextShort());
        putIfNotNull(labels, "diag_type", diagnosis.getDiagType());
        return labels;
    }

    /**
     * Stringifies with String.valueOf, so a Long 42 becomes "42"; null values are skipped.
     */
    private static void putIfNotNull(OcpLabels labels, String key, Object value) {
        if (value != null) {
            labels.put(key, String.valueOf(value));
        }
    }

    /**
     * Snapshot query of one tenant (and server, when given) over [startUs, endUs).
     */
    public static SqlAuditStatQueryParam toSqlAuditStatQueryParam(Tenant tenant, ObServer server, long startUs,
            long endUs, Long snapshotId) {
        // A null server leaves obServerId null, so the query covers the whole tenant; snapshotId
        // 17 becomes "17", and null stays null.
        return SqlAuditStatQueryParam.builder()
                .obClusterId(tenant.getObClusterId())
                .clusterName(tenant.getClusterName())
                .obTenantId(tenant.getObTenantId())
                .obServerId(server == null ? null : server.getId())
                .startTimeUs(startUs)
                .endTimeUs(endUs)
                .snapshotId(snapshotId == null ? null : String.valueOf(snapshotId))
                .build();
    }

    /**
     * Keeps only id, depth, operator, object name, rows and cost of each explain row, in input
     * order.
     */
    public static List<PlanOperationSummery> toPlanSummery(List<? extends PlanPhysicalExplainEntity> explains) {
        // Null input gives an empty list instead of throwing, so callers can pass an unloaded
        // explain.
        if (explains == null) {
            return Collections.emptyList();
        }
        return explains.stream().map(e -> PlanOperationSummery.builder()
                .id(e.id)
                .depth(e.depth)
                .operator(e.operator)
                .objectName(e.objectName)
                .rows(e.rows)
                .cost(e.cost)
                .build()).collect(Collectors.toList());
    }
}

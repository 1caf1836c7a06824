/*
 * Looks for a plan regression of one SQL. The window's plan stats are read from the monitordb and
 * summed per plan instance. The newest executed plan is then compared with the cheapest executed
 * plan that has a different plan hash. When the newest costs at least cpuTimeMultiply times as
 * much CPU per execution, one advice is returned with both plans, their averages and their
 * explained operations; in every other case the list is empty. The cluster overload only builds a
 * Tenant and SqlInfo from a stat summary and delegates.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.perf.data.access.sql.PlanRawStatAccess;
import com.veldevel.ocp.perf.sql.PlanExplainService;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseDataConverter;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;
import com.veldevel.ocp.perf.sql.entity.PlanRawStatEntity;
import com.veldevel.ocp.perf.sql.model.PlanStatDetail;
import com.veldevel.ocp.perf.sql.model.PlanUid;
import com.veldevel.ocp.perf.sql.model.PlanUnionHashUid;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryPlanRawStatBySql;
import com.veldevel.ocp.perf.sql.param.QueryObPlanExplainParam;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.PlanBindingAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Advises binding a SQL to an earlier plan when its newest plan costs markedly more CPU per
 * execution than the cheapest earlier plan over the same window.
 */
@Slf4j
@Component
public class PlanBindingAdvisor {

    @Autowired
    private PlanRawStatAccess planRawStatAccess;

    @Autowired
    private PlanExplainService planExplainService;

    /**
     * The newest plan must cost at least this many times the best earlier plan's CPU per execution.
     */
    @Value("${ocp.perf.sql-tuning.plan-binding.cpu-time-multiply:2.0}")
    private double cpuTimeMultiply = 2.0;

    public List<SqlAdvice> advise(Tenant tenant, SqlInfo sqlInfo, Interval interval) {
        QueryPlanRawStatBySql query = QueryPlanRawStatBySql.builder()
                .obClusterId(tenant.getObClusterId())
                .clusterName(tenant.getClusterName())
                .obTenantId(tenant.getObTenantId())
                .sqlId(sqlInfo.sqlId)
                .startTimeUs(TimeUtils.toUs(interval.start))
                .endTimeUs(TimeUtils.toUs(interval.end))
                .build();
        // Fewer than two stat rows cannot hold two plans to compare.
        List<PlanRawStatEntity> stats = planRawStatAccess.queryListBySql(query);
        if (stats == null || stats.size() < 2) {
            return Collections.emptyList();
        }
        // one entry per plan, summed over the window
        Map<String, PlanRawStatEntity> plans = new LinkedHashMap<>();
        for (PlanRawStatEntity s : stats) {
            // A plan instance is identified by server, plan id and first load time; repeated rows
            // of the same instance are summed.
            String key = s.obServerId + "-" + s.planId + "-" + s.firstLoadTime;
            // The first row of an instance is copied into a new entity, so the sums never change
            // the entities returned by the access layer; later rows add into that copy.
            plans.merge(key, copy(s), (a, b) -> {
                // nz counts a missing value as 0, so a row without executions adds nothing.
                a.executions = nz(a.executions) + nz(b.executions);
                a.cpuTimeUs = nz(a.cpuTimeUs) + nz(b.cpuTimeUs);
                a.elapsedTimeUs = nz(a.elapsedTimeUs) + nz(b.elapsedTimeUs);
                return a;
            });
        }
        List<PlanRawStatEntity> executed = new ArrayList<>();
        // Instances without executions have no per-execution cost and are dropped.
        plans.values().stream().filter(p -> nz(p.executions) > 0).forEach(executed::add);
        if (executed.size() < 2) {
            return Collections.emptyList();
        }
        // The plan loaded last is taken as the one in use now.
        PlanRawStatEntity cur = executed.stream().max(Comparator.comparing(p -> p.firstLoadTime)).get();
        // Instances of the same plan as the current one, such as the same hash loaded on another
        // server, cannot be a better alternative and are skipped.
        Optional<PlanRawStatEntity> best = executed.stream()
                .filter(p -> p != cur && !samePlan(p, cur))
                .min(Comparator.comparingDouble(PlanBindingAdvisor::avgCpuMs));
        // With cpuTimeMultiply 2.0, a best plan at 2 ms and a current one at 5 ms gives advice
        // because 5 is at least 4, while a current one at 3 ms gives none. A best average of 0
        // also gives none.
        if (best.isEmpty() || avgCpuMs(best.get()) <= 0
                || avgCpuMs(cur) < avgCpuMs(best.get()) * cpuTimeMultiply) {
            return Collections.emptyList();
        }
        PlanBindingAdvice advice = new PlanBindingAdvice();
        advice.setType(AdviceType.PLAN_BINDING);
        // toDetail runs one explain lookup per plan, so each advice costs two.
        advice.curPlan = toDetail(tenant, cur);
        advice.plan = toDetail(tenant, best.get());
        log.info("advise binding sql {} to plan {} instead of {}", sqlInfo.sqlId, advice.plan.uid, advice.curPlan.uid);
        return Collections.singletonList(advice);
    }

    /**
     * Advice for a SQL of the stat summary on the cluster, as {@link #advise(Tenant, SqlInfo, Interval)}.
     */
    public List<SqlAdvice> advise(ObClusterEntity cluster, SqlAuditStatSummary sql, Interval interval) {
        // Only cluster and tenant ids and names are set, which is all that advise and toDetail
        // read.
        Tenant tenant = Tenant.builder()
                .clusterId(cluster.getId())
                .clusterName(cluster.getName())
                .obClusterId(cluster.getObClusterId())
                .obTenantId(sql.getObTenantId())
                .id(sql.getTenantId())
                .name(sql.getTenantName())
                .build();
        // Without collected text, the summary's SQL id and database name are enough for the stat
        // query.
        SqlInfo sqlInfo = sql.getSqlInfo() != null ? sql.getSqlInfo()
                : SqlInfo.builder().sqlId(sql.getSqlId()).dbName(sql.getDbName()).build();
        return advise(tenant, sqlInfo, interval);
    }

    private boolean samePlan(PlanRawStatEntity a, PlanRawStatEntity b) {
        // When both sides carry a plan union hash, it alone decides; otherwise the plan hashes are
        // compared, and a missing hash on a never matches.
        if (StringUtils.isNotEmpty(a.planUnionHash) && StringUtils.isNotEmpty(b.planUnionHash)) {
            return a.planUnionHash.equals(b.planUnionHash);
        }
        return a.planHash != null && a.planHash.equals(b.planHash);
    }

    private PlanStatDetail toDetail(Tenant tenant, PlanRawStatEntity stat) {
        // The uid follows the same rule: it is union-hash based when one is present, else built
        // from server, plan id and first load time.
        String uid = StringUtils.isEmpty(stat.planUnionHash)
                ? PlanUid.of(stat.obServerId, stat.planId, stat.firstLoadTime).toString()
                : PlanUnionHashUid.of(stat.obServerId, stat.obDbId, stat.sqlId, stat.planUnionHash).toString();
        QueryObPlanExplainParam explainParam = QueryObPlanExplainParam.builder()
                .obClusterId(tenant.getObClusterId())
                .clusterName(tenant.getClusterName())
                .obTenantId(tenant.getObTenantId())
                .uid(uid)
                .build();
        return PlanStatDetail.builder()
                .uid(uid)
                .sqlId(stat.sqlId)
                .obServerId(stat.obServerId)
                .obDbId(stat.obDbId)
                .planId(stat.planId)
                .planHash(stat.planHash)
                .planUnionHash(stat.planUnionHash)
                .firstLoadTime(TimeUtils.usToUtc(stat.firstLoadTime))
                .executions(stat.executions)
                .avgCpuTime(avgCpuMs(stat))
                .avgElapsedTime(SqlDiagnoseUtils.safeAvgTimeMs(stat.elapsedTimeUs, stat.executions))
                .planExplain(PlanStatDetail.PlanExplain.builder()
                        .planOperationSummery(SqlDiagnoseDataConverter.toPlanSummery(
                                planExplainService.getObExplainEntity(explainParam)))
                        .build())
                .build();
    }

    private static double avgCpuMs(PlanRawStatEntity stat) {
        return SqlDiagnoseUtils.safeAvgTimeMs(stat.cpuTimeUs, stat.executions);
    }

    /**
     * Treating null as 0 keeps the sums from unboxing null.
     */
    private static long nz(Long v) {
        return v == null ? 0L : v;
    }

    /**
     * Copies the fields that the merge and toDetail read into a new entity.
     */
    private static PlanRawStatEntity copy(PlanRawStatEntity s) {
        return PlanRawStatEntity.builder().obClusterId(s.obClusterId).clusterName(s.clusterName)
                .obTenantId(s.obTenantId).obServerId(s.obServerId).obDbId(s.obDbId).sqlId(s.sqlId).planId(s.planId)
                .firstLoadTime(s.firstLoadTime).planHash(s.planHash).planUnionHash(s.planUnionHash)
                .startTimeUs(s.startTimeUs).endTimeUs(s.endTimeUs).executions(s.executions).cpuTimeUs(s.cpuTimeUs)
                .elapsedTimeUs(s.elapsedTimeUs).build();
    }
}

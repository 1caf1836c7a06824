/*
 * Explains an OBServer CPU-over-limit anomaly by finding SQL that took an outsized share of CPU in
 * the analysis interval, then attaching diagnoses to each one. The public analyze methods resolve
 * the cluster and server. analyzeSql then pulls the top SQL, keeps those above the configured CPU
 * share, and can compare them with a baseline interval's top SQL. Each kept AnomalySql then goes
 * through a one-day trend check (analyzePerformanceBySql) and a plan check (analyzeSqlPlan), and
 * both mutate the same object. One RootCause is filled in place across these calls, and it gets
 * localized message and suggestion text when any anomalous SQL was found.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.oas.internal.enums.AnomalyEvent;
import com.veldevel.ocp.perf.oas.internal.model.AnomalySql;
import com.veldevel.ocp.perf.oas.internal.model.RootCause;
import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.internal.advisor.PlanBindingAdvisor;
import com.veldevel.ocp.perf.sql.diag.internal.diagnoser.PerformanceDegradationDiagnoser;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.internal.SqlAuditRawStatServiceImpl;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatBase;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.StatSpec;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.perf.sql.tuning.model.PlanBindingAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OasAnomalyEventRootCauseAnalysisService {

    /**
     * Message keys resolved through I18nService; they are appended only when at least one
     * anomalous SQL was recorded.
     */
    private static final String SQL_ROOT_CAUSE_MESSAGE_KEY = "oas.anomaly.event.caused-by-sql.message";
    private static final String SQL_ROOT_CAUSE_SUGGESTION_KEY = "oas.anomaly.event.caused-by-sql.suggestion";

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SqlAuditRawStatServiceImpl sqlAuditRawStatService;

    @Autowired
    private SqlAuditRawStatAccess rawStatAccess;

    @Autowired
    private SqlPerfConfigProperties sqlPerfConfigProperties;

    @Autowired
    private PerformanceDegradationDiagnoser performanceDegradationDiagnoser;

    @Autowired
    private PlanBindingAdvisor planBindingAdvisor;

    @Autowired
    private I18nService i18nService;

    /**
     * @param baselineInterval The interval that unaffected by event
     */
    public RootCause analyze(Long clusterId, Long serverId, AnomalyEvent event, Interval interval,
            Interval baselineInterval) {
        log.info("Analyze root cause of event:{} for:{}, {}, with interval {}, baseline: {}",
                event, clusterId, serverId, interval, baselineInterval);
        // Only OBSERVER_CPU_EXCEED_LIMIT is analyzed; any other event returns RootCause.empty()
        // before the cluster is looked up.
        if (AnomalyEvent.OBSERVER_CPU_EXCEED_LIMIT != event) {
            log.info("Event:{} is not supported", event);
            return RootCause.empty();
        }

        // The RootCause is created here and passed down so that analyzeSql and its helpers can
        // fill in baseline data and anomalous SQL in place.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        RootCause rootCause = new RootCause();
        rootCause.setServerId(serverId);

        log.info("Begin to analyze sql of :{}-{}", cluster.getName(), serverId);
        analyzeSql(cluster, serverId, interval, baselineInterval, rootCause);

        // isNotEmpty treats a null list as empty, which covers the baseline case where analyzeSql
        // never sets the anomaly list.
        if (CollectionUtils.isNotEmpty(rootCause.getAnomalySql())) {
            rootCause.getRootCause().add(i18nService.i18n(SQL_ROOT_CAUSE_MESSAGE_KEY));
            rootCause.getSuggestion().add(i18nService.i18n(SQL_ROOT_CAUSE_SUGGESTION_KEY));
        }

        log.info("Root cause is:{}", rootCause);
        return rootCause;
    }

    public RootCause analyze(Long clusterId, String serverIp, AnomalyEvent event, Interval analyzeInterval,
            Interval baselineInterval) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Matches the server by IP case-insensitively among the cluster's servers. findAny may
        // pick any entry if several share an IP, and no match yields RootCause.empty().
        Optional<ObServerEntity> server = cluster.getServers().stream().filter(serverEntity ->
                serverEntity.getIp().equalsIgnoreCase(serverIp)).findAny();
        if (!server.isPresent()) {
            return RootCause.empty();
        }
        return analyze(clusterId, server.get().getId(), event, analyzeInterval, baselineInterval);
    }

    /**
     * The anomaly list comes from the analysis interval alone. With a baseline, the list is kept
     * only when the analysis interval's top-SQL CPU total is at least the baseline's, and each SQL
     * also found in the baseline is checked for per-execution CPU degradation. Every SQL left in
     * the list then goes through the trend check and the plan check.
     */
    private void analyzeSql(ObClusterEntity cluster, Long serverId, Interval interval, Interval baselineInterval,
            RootCause rootCause) {
        // filter out sql cpu time > ${cpuTimePercent} * total cpu time
        List<SqlAuditStatSummary> topSqlOfAnalyzeInterval =
                sqlAuditRawStatService.clusterTopSql(QueryTopSqlParam.builder()
                        .clusterId(cluster.getId())
                        .serverId(serverId)
                        .startTime(TimeUtils.toUtc(interval.start)
                                // list stat by minute, so we need to query -1 ~ -60 minute
                                .minusMinutes(1L))
                        .endTime(TimeUtils.toUtc(interval.end))
                        .build());
        // The comparison is strict: with a limit of 30, a SQL at exactly 30.0 percent is dropped
        // and one at 30.5 percent is kept. The limit is looked up per cluster with a null second
        // argument.
        double limit = sqlPerfConfigProperties.sqlCpuPercentLimitOfAnomalyEventAnalyzer(cluster.getId(), null);
        List<AnomalySql> anomalySqlList = topSqlOfAnalyzeInterval.stream()
                .filter(sql -> Double.compare(sql.getCpuPercentage(), limit) > 0)
                .map(sql -> buildAnomalySql(sql, cluster))
                .collect(Collectors.toList());

        // calculate performance degradation compare to baseline
        if (baselineInterval != null) {
            // These flags are set before the CPU comparison below, so they stay set even when that
            // comparison discards the anomaly list.
            rootCause.setBaselineAnalyzed(true);
            rootCause.setBaselineInterval(baselineInterval);

            List<SqlAuditStatSummary> topSqlOfBaselineInterval =
                    sqlAuditRawStatService.clusterTopSql(QueryTopSqlParam.builder()
                            .clusterId(cluster.getId())
                            .serverId(serverId)
                            .startTime(TimeUtils.toUtc(baselineInterval.start))
                            .endTime(TimeUtils.toUtc(baselineInterval.end))
                            .build());
            // Groups baseline SQL by SqlKey so each anomalous SQL can find its baseline
            // counterpart; only the first entry of a group is used.
            Map<SqlAuditStatSummary.SqlKey, List<SqlAuditStatSummary>> map = topSqlOfBaselineInterval.stream().collect(
                    Collectors.groupingBy(SqlAuditStatSummary::getSqlKey));

            // Both totals add up CPU time of the returned top SQL only. Example: 1200 ms analyzed
            // against a 900 ms baseline passes the check below, while 800 ms against 900 ms only
            // logs both totals.
            Double totalCpuTimeMs = topSqlOfAnalyzeInterval.stream()
                    .mapToDouble(SqlAuditStatBase::getSumCpuTimeMs)
                    .sum();
            Double totalCpuTimeMsOfBaseline = topSqlOfBaselineInterval.stream()
                    .mapToDouble(SqlAuditStatBase::getSumCpuTimeMs)
                    .sum();

            // only when total cpu time has not decreased compared to baseline
            if (totalCpuTimeMs >= totalCpuTimeMsOfBaseline) {
                rootCause.setTotalCpuTime(totalCpuTimeMs.longValue());
                rootCause.setTotalCpuTimeOfBaseline(totalCpuTimeMsOfBaseline.longValue());
                rootCause.setAnomalySql(anomalySqlList);
                // check performance for each sql
                anomalySqlList.forEach(sql -> {
                    // SQL absent from the baseline keeps only its CPU share diagnosis at this
                    // step.
                    if (map.containsKey(sql.sqlStat.getSqlKey())) {
                        SqlAuditStatSummary statBefore = map.get(sql.sqlStat.getSqlKey()).get(0);
                        // On a hit, the diagnosis records the current and baseline execution rates
                        // and average times, plus the baseline window converted with
                        // TimeUtils.usToUtc.
                        if (performanceDegradationDiagnoser.isPerfDegree(sql.sqlStat.getAvgCpuTime(),
                                statBefore.getAvgCpuTime(), statBefore)) {
                            SqlDiagnosis.PerformanceDegradation param = new SqlDiagnosis.PerformanceDegradation();
                            param.setCurExecPs(sql.getSqlStat().execPs);
                            param.setCurAvgCpuTime(sql.getSqlStat().getAvgCpuTime());
                            param.setCurAvgElapsedTime(sql.getSqlStat().getAvgElapsedTime());
                            param.setHistAvgCpuTime(statBefore.avgCpuTime);
                            param.setHistAvgElapsedTime(statBefore.avgElapsedTime);
                            param.setHistExecPs(statBefore.getExecPs());
                            param.setBaselineStartTime(TimeUtils.usToUtc(statBefore.startTimeUs));
                            param.setBaselineEndTime(TimeUtils.usToUtc(statBefore.endTimeUs));
                            sql.setPerformanceDegradation(param);
                            // No contains check is needed here because this is the first step that
                            // can add this type; analyzePerformanceBySql checks before adding it
                            // again.
                            sql.getDiagnoseTypes().add(SqlDiagnoseType.PERFORMANCE_DEGRADATION);
                        }
                    }
                });
            } else {
                log.info("Total cpu time between {} is:{} ms, " +
                        "total cpu time between {} is {} ms",
                        interval, totalCpuTimeMs, baselineInterval, totalCpuTimeMsOfBaseline);
            }
        } else {
            rootCause.setAnomalySql(anomalySqlList);
        }

        // Runs for each SQL now held by rootCause, with the trend check first and the plan check
        // second. A trend hit replaces any degradation diagnosis set from the baseline above.
        rootCause.getAnomalySql().forEach(sql -> {
            analyzePerformanceBySql(cluster, sql, interval);
            analyzeSqlPlan(cluster, sql, interval);
        });
    }

    /**
     * Compares the SQL's current average CPU time with the lowest per-execution average seen in
     * the 24 hours before the interval starts. Only rows with the same tenant, server, database
     * and SQL id count, and the stat level comes from getSqlStatTrendsQuerySpec for that window.
     */
    private void analyzePerformanceBySql(ObClusterEntity cluster, AnomalySql sql, Interval interval) {
        Interval trendsInterval = Interval.of(interval.start.minus(Duration.ofDays(1L)),
                interval.start);
        StatSpec statSpec = sqlAuditRawStatService.getSqlStatTrendsQuerySpec(trendsInterval);
        QuerySqlAuditRawStatList query = QuerySqlAuditRawStatList.builder()
                .level(statSpec.level)
                .startTimeUs(TimeUtils.toUs(trendsInterval.start))
                .endTimeUs(TimeUtils.toUs(trendsInterval.end))
                .obClusterId(cluster.getObClusterId())
                .clusterName(cluster.getName())
                .obTenantId(sql.sqlStat.getObTenantId())
                .sqlId(sql.sqlStat.getSqlId())
                .obServerId(sql.sqlStat.getObServerId())
                .obDbId(sql.sqlStat.getObDbId())
                .build();
        List<SqlAuditRawStatEntity> entities = rawStatAccess.queryList(query);
        // With no history the SQL gets no trend diagnosis; this check also guarantees that
        // min(...).get() below finds an element.
        if (CollectionUtils.isEmpty(entities)) {
            log.info("No records found with:{}", query);
            return;
        }
        // Picks the row whose cpuTimeUs divided by exec is smallest, so the baseline is the best
        // historical performance rather than an average.
        SqlAuditRawStatEntity stat = entities.stream()
                .min(Comparator.comparingDouble(s -> SqlStatUtils.avgUsTime(s.cpuTimeUs, s.exec))).get();
        if (performanceDegradationDiagnoser.isPerfDegree(sql.getSqlStat().getAvgCpuTime(),
                SqlStatUtils.avgUsTime(stat.cpuTimeUs, stat.exec), sql.getSqlStat())) {
            SqlDiagnosis.PerformanceDegradation param = new SqlDiagnosis.PerformanceDegradation();
            param.setCurExecPs(sql.getSqlStat().execPs);
            param.setCurAvgCpuTime(sql.getSqlStat().getAvgCpuTime());
            param.setCurAvgElapsedTime(sql.getSqlStat().getAvgElapsedTime());
            param.setHistAvgCpuTime(SqlStatUtils.avgUsTime(stat.cpuTimeUs, stat.exec));
            param.setHistAvgElapsedTime(SqlStatUtils.avgUsTime(stat.elapsedTimeUs, stat.exec));
            // Executions per second over a microsecond window: 600 executions over 60,000,000 us
            // gives 600,000,000 / 60,000,000 = 10 per second, computed via avg2.
            param.setHistExecPs(SqlStatUtils.avg2(1000000 * stat.exec, stat.endTimeUs - stat.startTimeUs));
            param.setBaselineStartTime(TimeUtils.usToUtc(stat.startTimeUs));
            param.setBaselineEndTime(TimeUtils.usToUtc(stat.endTimeUs));
            sql.setPerformanceDegradation(param);
            // Avoids adding the type twice when the baseline step already added it.
            if (!sql.getDiagnoseTypes().contains(SqlDiagnoseType.PERFORMANCE_DEGRADATION)) {
                sql.getDiagnoseTypes().add(SqlDiagnoseType.PERFORMANCE_DEGRADATION);
            }
        }
    }

    /**
     * Asks the plan binding advisor about the SQL over a window from one day before the interval
     * start to its end. Only the first advice is used, and it is cast to PlanBindingAdvice, so any
     * other type there throws ClassCastException.
     */
    public void analyzeSqlPlan(ObClusterEntity cluster, AnomalySql sql, Interval interval) {
        List<SqlAdvice> advices = planBindingAdvisor.advise(cluster, sql.sqlStat, Interval.of(
                interval.start.minus(Duration.ofDays(1L)), interval.end));
        if (CollectionUtils.isNotEmpty(advices)) {
            PlanBindingAdvice advice = (PlanBindingAdvice) advices.get(0);
            SqlDiagnosis.PerformanceDegradationAfterPlanChanged param =
                    new SqlDiagnosis.PerformanceDegradationAfterPlanChanged();
            // advice.curPlan fills the current-plan fields and advice.plan fills the
            // historical-plan fields: uid, union hash, hash, operation summary, first load time
            // and average CPU time.
            param.setCurPlanUid(advice.curPlan.getUid());
            param.setCurPlanUnionHash(advice.curPlan.getPlanUnionHash());
            param.setCurPlanHash(advice.curPlan.planHash);
            param.setCurPlanExplain(advice.curPlan.getPlanExplain().getPlanOperationSummery());
            param.setFirstLoadTimeOfCurPlan(advice.curPlan.getFirstLoadTime());
            param.setCurAvgCpuTime(advice.curPlan.getAvgCpuTime());
            param.setHistPlanUid(advice.plan.getUid());
            param.setHistPlanUnionHash(advice.plan.getPlanUnionHash());
            param.setHistPlanHash(advice.plan.planHash);
            param.setHistPlanExplain(advice.plan.getPlanExplain().getPlanOperationSummery());
            param.setFirstLoadTimeOfHistPlan(advice.plan.getFirstLoadTime());
            param.setHistExecPs(sql.sqlStat.getExecPs());
            param.setHistAvgCpuTime(advice.plan.getAvgCpuTime());
            sql.setPerformanceDegradationAfterPlanChanged(param);

            sql.getDiagnoseTypes().add(SqlDiagnoseType.PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED);
        }
    }

    /**
     * Wraps a top-SQL summary as an AnomalySql with the CPU share diagnosis. It also writes the
     * cluster name and ob cluster id onto the summary itself, which then serves as sqlStat.
     */
    private AnomalySql buildAnomalySql(SqlAuditStatSummary sql, ObClusterEntity cluster) {
        sql.setClusterName(cluster.getName());
        sql.setObClusterId(cluster.getObClusterId());

        AnomalySql res = new AnomalySql();
        // A mutable ArrayList is required because later checks append more diagnose types to it.
        res.setDiagnoseTypes(new ArrayList<>(Arrays.asList(SqlDiagnoseType.CPU_TIME_PROPORTION_HIGH)));
        SqlDiagnosis.CpuTimeProportionHigh param = new SqlDiagnosis.CpuTimeProportionHigh();
        param.setAvgCpuTime(sql.getAvgCpuTime());
        param.setCpuTimeProportion(sql.getCpuPercentage());
        param.setStartTime(TimeUtils.usToUtc(sql.getStartTimeUs()));
        param.setEndTime(TimeUtils.usToUtc(sql.getEndTimeUs()));
        param.setSumExecutions(sql.getExecutions().longValue());

        res.setCpuTimeProportionHigh(param);
        res.setSqlStat(sql);
        return res;
    }

}

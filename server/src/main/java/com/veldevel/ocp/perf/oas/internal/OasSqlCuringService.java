/*
 * Finds the servers of a cluster whose average CPU percentage over a recent window reaches a
 * configured limit, asks the root-cause analysis service which SQL statements drove that load, and
 * raises one active alarm per anomalous SQL. inspect drives the flow: loadConfig reads per-cluster
 * JSON settings or falls back to defaults, getServersByCpuPercentLimit turns grouped CPU metrics
 * into (server id, average) pairs, and alarm builds labelled alarms from each RootCause. The alarm
 * type depends on what the diagnosis found: degradation after a plan change, plain degradation, or
 * only a high CPU share. The two degradation cases may also flush the plan cache when the
 * configuration allows it.
 */
package com.veldevel.ocp.perf.oas.internal;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.time.Interval;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricSerialValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.perf.oas.internal.enums.AnomalyEvent;
import com.veldevel.ocp.perf.oas.internal.model.AnomalySql;
import com.veldevel.ocp.perf.oas.internal.model.RootCause;
import com.veldevel.ocp.perf.sql.SqlPerfConfigProperties;
import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class OasSqlCuringService {

    @Autowired
    private MetricService metricService;

    @Autowired
    private OasAnomalyEventRootCauseAnalysisService rootCauseAnalysisService;

    @Autowired
    private OcpAlarmService alarmService;

    @Autowired
    private SqlTuningService sqlTuningService;

    @Autowired
    private SqlPerfConfigProperties configProperties;

    // metric query
    private static final String QUERY_GROUP_BY = "app,obregion,ob_cluster_id,svr_ip";
    /**
     * Filled in as obregion = cluster name and ob_cluster_id = the cluster's OceanBase id, which
     * restricts the CPU query to this one cluster.
     */
    private static final String QUERY_LABEL_TEMPLATE = "app:OB,obregion:%s,ob_cluster_id:%d";
    private static final String CPU_METRIC_NAME = "cpu_percent";

    // alarm
    private static final String ALARM_TYPE_FOR_CPU_PROPORTION_HIGH =
            "oas_anomaly_sql_from_anomaly_event_analysis_cpu_percent_high";
    private static final String ALARM_TYPE_FOR_PERF_DEGRADATION =
            "oas_anomaly_sql_from_anomaly_event_analysis_perf_degradation";
    private static final String ALARM_TYPE_FOR_PLAN_CHANGE =
            "oas_anomaly_sql_from_anomaly_event_analysis_plan_changed";
    /**
     * Comma-separated operation names, copied as-is into the recommend_operations alarm label.
     */
    private static final String RECOMMEND_OPS_FOR_CPU_PROPORTION_HIGH = "RATE_LIMIT";
    private static final String RECOMMEND_OPS_FOR_PERF_DEGRADATION = "FLUSHING_PLAN_CACHE,RATE_LIMIT";
    private static final String RECOMMEND_OPS_FOR_PLAN_CHANGE = "FLUSHING_PLAN_CACHE,PLAN_BINDING,RATE_LIMIT";

    /**
     * Runs one pass over a cluster: pick the CPU-heavy servers, analyze each, then alarm. The
     * server list is kept and passed to alarm so each alarm can carry the server's window average.
     */
    public void inspect(ObClusterEntity cluster) {
        Config config = loadConfig(cluster);
        if (!config.enabled) {
            log.info("Sql curing service is disabled for:{}-{}", cluster.getId(), cluster.getName());
            return;
        }
        //1.get servers that cpu high.
        OffsetDateTime endTime = OffsetDateTime.now().minusMinutes(config.getOffsetMin());
        // With the defaults offsetMin 1 and analyzeRangeMin 5, a run at 10:00 analyzes 09:54 to
        // 09:59.
        OffsetDateTime startTime = endTime.minusMinutes(config.getAnalyzeRangeMin());

        List<Pair<Long, Double>> servers = getServersByCpuPercentLimit(cluster, config.getCpuPercentLimit(),
                startTime, endTime);
        log.info("Inspect cluster:{}, with config:{}", cluster.getId(), config);

        //2.analyze
        Interval analyzeInterval = Interval.of(startTime.toInstant(), endTime.toInstant());
        // One analysis call per selected server, run one after another. The same interval is used
        // for the metric query and the root-cause analysis, so both look at the same window.
        List<RootCause> rootCauseList = servers.stream().map(
                s -> rootCauseAnalysisService.analyze(
                        cluster.getId(), s.getLeft(), AnomalyEvent.OBSERVER_CPU_EXCEED_LIMIT, analyzeInterval, null))
                .collect(Collectors.toList());

        log.info("RootCause:{}", rootCauseList);

        //3.alarm
        rootCauseList.forEach(r -> alarm(cluster, config, r, servers));
    }

    /**
     * Averages every cpu_percent sample of each server and keeps those at or above the limit. For
     * example, samples 88, 92 and 95 average 91.67, which meets the default 90 and yields
     * (serverId, 91.67). A server with no samples gives an empty average and is skipped. A minStep
     * of 0 is passed to the query.
     */
    public List<Pair<Long, Double>> getServersByCpuPercentLimit(ObClusterEntity cluster, double cpuPercentLimit,
                                                                OffsetDateTime startTime, OffsetDateTime endTime) {
        Map<Long, List<MetricSerialValues>> map = getCpuPercentGroupByServer(cluster, startTime, endTime, 0L);
        List<Pair<Long, Double>> res = new ArrayList<>();
        map.forEach((k, data) -> {
            // Each sample point holds its value under the metric name as its key, and it is read
            // as a Number so integer or floating values both work.
            OptionalDouble average = data.stream().mapToDouble(m -> ((Number) m.get(CPU_METRIC_NAME)).doubleValue())
                    .average();
            if (average.isPresent() && Double.compare(average.getAsDouble(), cpuPercentLimit) >= 0) {
                res.add(Pair.of(k, average.getAsDouble()));
            }
        });
        return res;
    }

    /**
     * Maps each metric series to a server id through the server's IP. Series whose IP is not in
     * the cluster's server list are dropped. If several servers share an IP, the first in that
     * group is used. If two series carry the same IP, the later one replaces the earlier in the
     * result.
     */
    private Map<Long, List<MetricSerialValues>> getCpuPercentGroupByServer(ObClusterEntity cluster,
                                                                           OffsetDateTime startTime,
                                                                           OffsetDateTime endTime,
                                                                           Long minStep) {
        List<Map<Object, Object>> metrics = queryMetrics(CPU_METRIC_NAME, QUERY_GROUP_BY,
                String.format(QUERY_LABEL_TEMPLATE, cluster.getName(), cluster.getObClusterId()),
                startTime, endTime, minStep);

        // Grouping by IP lets each series find its server with one lookup instead of scanning the
        // server list.
        Map<String, List<ObServerEntity>> serverMap =
                cluster.getServers().stream().collect(Collectors.groupingBy(s -> s.getIp()));
        Map<Long, List<MetricSerialValues>> result = new HashMap<>();
        metrics.forEach(m -> {
            List<MetricSerialValues> data = (List<MetricSerialValues>) m.get("data");
            String ip = m.get("svr_ip").toString();
            if (serverMap.containsKey(ip)) {
                result.put(serverMap.get(ip).get(0).getId(), data);
            }
        });
        return result;
    }

    /**
     * Runs a synchronous query capped at 360 points per series, with interval 0 and the given
     * minStep. Each result is turned into a map, from which the caller reads the "data" series and
     * the "svr_ip" group-by label.
     */
    private List<Map<Object, Object>> queryMetrics(String metrics,
                                                   String groupBy,
                                                   String labels,
                                                   OffsetDateTime startTime,
                                                   OffsetDateTime endTime,
                                                   Long minStep) {
        MetricQueryStringParams queryStringParams = MetricQueryStringParams.builder()
                .metricsStr(metrics)
                .groupByLabelsStr(groupBy)
                .labelsStr(labels)
                .build();
        MetricQueryParams param = MetricQueryParams.builder().startTime(startTime).endTime(endTime)
                .maxPoints(360)
                .interval(0L).minStep(minStep)
                .queryAsync(false)
                .build();
        // Merges the metric name, group-by and label strings into the time-range parameters built
        // above.
        param = param.fromQueryStringParams(queryStringParams);
        List<TopMetricValues> result = metricService.queryMetricsWithLabel(param);
        return result.stream().map(TopMetricValues::toMap).collect(Collectors.toList());
    }

    /**
     * Builds one alarm per anomalous SQL of the root cause, but only if its server id belongs to
     * this cluster. Otherwise nothing is raised. Every alarm starts as the CPU-proportion-high
     * type with common labels. The plan-change check runs before the plain-degradation check, so a
     * diagnosis carrying both gets only the plan-change alarm.
     */
    private void alarm(ObClusterEntity cluster, Config config, RootCause rootCause,
                       List<Pair<Long, Double>> serverCpuPercents) {
        Long serverId = rootCause.getServerId();
        List<ObServerEntity> servers = cluster.getServers();
        Optional<ObServerEntity> server = servers.stream().filter(s -> s.getId().equals(serverId)).findAny();
        server.ifPresent(s ->
                rootCause.getAnomalySql().forEach(diagnosis -> {
                    //all common labels
                    OcpLabels labels = new OcpLabels();
                    labels.put("ob_cluster_name", diagnosis.sqlStat.getClusterName());
                    labels.put("ob_cluster_id", diagnosis.sqlStat.getObClusterId().toString());
                    labels.put("cluster_id", cluster.getId().toString());
                    labels.put("tenant_id", diagnosis.sqlStat.getTenantId().toString());
                    labels.put("tenant_name", diagnosis.sqlStat.getTenantName());
                    labels.put("ob_tenant_id", diagnosis.sqlStat.getObTenantId().toString());
                    labels.put("db_name", diagnosis.sqlStat.getDbName());
                    labels.put("database", diagnosis.sqlStat.getDbName());
                    // A null user name becomes an empty string, so the label is never null.
                    labels.put("user_name", StringUtils.defaultString(diagnosis.sqlStat.getUserName()));
                    labels.put("sql_id", diagnosis.sqlStat.getSqlId());
                    labels.put("hit_rule", SqlDiagnoseType.CPU_TIME_PROPORTION_HIGH.name());
                    labels.put("recommend_operations", RECOMMEND_OPS_FOR_CPU_PROPORTION_HIGH);
                    labels.put("sql_cpu_percent",
                            SqlStatUtils.avg2(diagnosis.getSqlStat().getCpuPercentage()).toString());
                    labels.put("start_time",
                            TimeUtils.toLocalString(diagnosis.sqlStat.getStartTimeUs()));
                    labels.put("end_time", TimeUtils.toLocalString(diagnosis.sqlStat.getEndTimeUs()));
                    labels.put("svr_ip", s.getIp());
                    Optional<Pair<Long, Double>> cpuPercent =
                            serverCpuPercents.stream().filter(l -> l.getLeft().equals(serverId)).findAny();
                    // The server average computed in getServersByCpuPercentLimit, formatted with
                    // avg2.
                    labels.put("server_cpu_percent", SqlStatUtils.avg2(cpuPercent.get().getRight()).toString());
                    labels.put("sql_cpu_time_ms", diagnosis.sqlStat.getAvgCpuTime().toString());
                    labels.put("sql_elapsed_time_ms", diagnosis.sqlStat.getAvgElapsedTime().toString());

                    OcpAlarm alarm = new OcpAlarm();
                    alarm.setAlarmType(ALARM_TYPE_FOR_CPU_PROPORTION_HIGH);

                    // The plan-change branch replaces sql_cpu_time_ms with the current plan's
                    // average, adds the historical and current plan hashes, and overrides the
                    // type, hit_rule and recommend_operations.
                    if (diagnosis.performanceDegradationAfterPlanChanged != null) {
                        labels.put("sql_baseline_cpu_time_ms",
                                diagnosis.performanceDegradationAfterPlanChanged.getHistAvgCpuTime().toString());
                        labels.put("plan_hash_of_recommend_plan",
                                diagnosis.performanceDegradationAfterPlanChanged.getUnsignedHistPlanHash());
                        labels.put("plan_union_hash_of_recommend_plan",
                                diagnosis.performanceDegradationAfterPlanChanged.getHistPlanUnionHash());
                        labels.put("sql_cpu_time_ms",
                                diagnosis.performanceDegradationAfterPlanChanged.getCurAvgCpuTime().toString());
                        labels.put("plan_hash_of_current_plan",
                                diagnosis.performanceDegradationAfterPlanChanged.getUnsignedCurPlanHash());
                        labels.put("plan_union_hash_of_current_plan",
                                diagnosis.performanceDegradationAfterPlanChanged.getCurPlanUnionHash());
                        alarm.setAlarmType(ALARM_TYPE_FOR_PLAN_CHANGE);
                        labels.put("hit_rule",
                                SqlDiagnoseType.PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED.name());
                        labels.put("recommend_operations", RECOMMEND_OPS_FOR_PLAN_CHANGE);
                        // The flush runs here, while labels are built and before the alarm is
                        // created. Its boolean result is recorded in the label.
                        labels.put("auto_flushed_plan_cache",
                                String.valueOf(flushPlanCache(cluster, config, diagnosis)));
                    } else if (diagnosis.performanceDegradation != null) {
                        // Plain degradation adds the baseline window and the baseline CPU and
                        // elapsed times. Current figures stay as set in the common labels.
                        labels.put("baseline_start_time",
                                TimeUtils.toLocalString(diagnosis.performanceDegradation.getBaselineStartTime()));
                        labels.put("baseline_end_time",
                                TimeUtils.toLocalString(diagnosis.performanceDegradation.getBaselineEndTime()));
                        labels.put("sql_baseline_cpu_time_ms",
                                diagnosis.performanceDegradation.getHistAvgCpuTime().toString());
                        labels.put("sql_baseline_elapsed_time_ms",
                                diagnosis.performanceDegradation.getHistAvgElapsedTime().toString());
                        alarm.setAlarmType(ALARM_TYPE_FOR_PERF_DEGRADATION);
                        labels.put("hit_rule",
                                SqlDiagnoseType.PERFORMANCE_DEGRADATION.name());
                        labels.put("recommend_operations", RECOMMEND_OPS_FOR_PERF_DEGRADATION);
                        labels.put("auto_flushed_plan_cache",
                                String.valueOf(flushPlanCache(cluster, config, diagnosis)));
                    }

                    // Labels are attached only after the branches, so any values they override are
                    // the ones stored.
                    alarm.setLabels(labels);
                    alarm.setStatus(OcpAlarmStatus.ACTIVE);
                    alarmService.create(alarm);
                }));
    }

    /**
     * Parses the cluster's JSON setting into Config. Any exception while parsing yields a default
     * Config and a warning, so inspect always gets a usable config.
     */
    public Config loadConfig(ObClusterEntity clusterEntity) {
        String configStr = configProperties.oasSqlCuringConfig(clusterEntity.getId(), null);
        Config config;
        try {
            config = JacksonFactory.jsonMapper().readValue(configStr, Config.class);
        } catch (Exception e) {
            config = new Config();
            log.warn("Error in loading config of cluster{}, {}, use default config:{}",
                    clusterEntity.getName(), e.getMessage(), config);
        }
        return config;
    }

    /**
     * JSON keys that are present override these defaults, and absent keys keep them. Lombok
     * supplies the getters used by inspect and the toString printed in the logs.
     */
    @Data
    public static class Config {
        public boolean enabled = true;
        public int analyzeRangeMin = 5;
        public int offsetMin = 1;
        public int maxAnalyzeRangeHour = 24;
        public double cpuPercentLimit = 90D;

        public boolean autoFlushPlanCache = false;
        /**
         * Milliseconds, compared with the SQL's average elapsed time in flushPlanCache.
         */
        public double minElapsedTimeMsForFlushingPlanCache = 10;
    }

    /**
     * Returns false without flushing when auto-flush is off or the SQL is too fast. For example,
     * an average of 8.5 ms is below the default 10, so the flush is skipped. Otherwise the flush
     * request goes to the tuning service with the tenant name and SQL info, and that call's result
     * is returned.
     */
    private boolean flushPlanCache(ObClusterEntity cluster, Config config, AnomalySql diagnosis) {
        if (!config.autoFlushPlanCache) {
            log.info("Auto flushing plan cache is disabled");
            return false;
        }

        Double avgElapsedTime = diagnosis.getSqlStat().getAvgElapsedTime();
        if (Double.compare(avgElapsedTime, config.minElapsedTimeMsForFlushingPlanCache) < 0) {
            log.info("Elapsed time:{} is lower than {}, abort flushing plan cache",
                    avgElapsedTime, config.minElapsedTimeMsForFlushingPlanCache);
            return false;
        }

        return sqlTuningService.flushPlanCacheBySystem(cluster.getId(),
                diagnosis.sqlStat.getTenantName(), diagnosis.sqlStat.getSqlInfo());
    }
}

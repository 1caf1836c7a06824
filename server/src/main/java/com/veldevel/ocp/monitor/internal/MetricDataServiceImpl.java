/*
 * Writes single samples through the monitor JdbcTemplate and answers series queries against the
 * same table. A query reads rows by metric name and inclusive time range in SQL. It then filters
 * labels, buckets by step and aggregates entirely in memory. The injected template is the only
 * state, so the service keeps nothing between calls.
 */
package com.veldevel.ocp.monitor.internal;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.monitor.MetricPublishService;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The platform's metric data, kept in the monitordb table {@code ocp_metric_data} (one row per sample:
 * metric name, labels as JSON, epoch seconds, value). Queries filter by labels, group by the group-by labels
 * and give one point per step: samples of one series in a step are averaged, series of one group summed.
 */
@Slf4j
@Service
public class MetricDataServiceImpl implements MetricService, MetricPublishService {

    /**
     * The labels column holds the label map serialized by JsonUtils; a line without labels is
     * written as an empty map.
     */
    private static final String INSERT_SQL =
            "INSERT INTO ocp_metric_data (metric_name, labels, timestamp, value) VALUES (?, ?, ?, ?)";

    /**
     * Only metric names and the time range reach SQL. Label filters and grouping are applied in
     * Java to every returned row.
     */
    private static final String SELECT_SQL = "SELECT metric_name, labels, timestamp, value FROM ocp_metric_data "
            + "WHERE metric_name IN (:metrics) AND timestamp >= :start AND timestamp <= :end";

    /**
     * This is the bean qualified as the monitor template, so inserts and selects both go to the
     * monitor database.
     */
    private final JdbcTemplate monitorJdbcTemplate;

    @Autowired
    public MetricDataServiceImpl(@Qualifier("monitorJdbcTemplate") JdbcTemplate monitorJdbcTemplate) {
        this.monitorJdbcTemplate = monitorJdbcTemplate;
    }

    @Override
    public void publishSecond(MetricLine line) {
        // Missing labels become an empty map, so the row is still written. On read it then matches
        // only queries that give no label filters.
        Map<String, String> labels = line.getLabels() == null ? Collections.emptyMap() : line.getLabels().getLabels();
        monitorJdbcTemplate.update(INSERT_SQL, line.getMetric(), JsonUtils.toJsonString(labels), line.getTimestamp(),
                line.getValue());
    }

    @Override
    public List<TopMetricValues> queryMetricsWithLabel(MetricQueryParams params) {
        // An empty metric list would leave IN (:metrics) with nothing to expand, so an empty
        // result is returned without querying.
        if (CollectionUtils.isEmpty(params.getMetrics())) {
            return new ArrayList<>();
        }
        // A missing start means epoch 0; a missing end means now, truncated to whole seconds.
        long start = toEpochSecond(params.getStartTime(), 0L);
        long end = toEpochSecond(params.getEndTime(), System.currentTimeMillis() / 1000);
        long step = step(params, start, end);
        // A null groupBy yields one group with an empty key, so all matching series are summed
        // together.
        List<String> groupBy = params.getGroupBy() == null ? Collections.emptyList() : params.getGroupBy();

        MapSqlParameterSource args = new MapSqlParameterSource()
                .addValue("metrics", params.getMetrics())
                .addValue("start", start)
                .addValue("end", end);
        // Wrapping the JdbcTemplate in a NamedParameterJdbcTemplate lets Spring expand the metrics
        // list into one placeholder per name.
        List<Sample> samples = new NamedParameterJdbcTemplate(monitorJdbcTemplate).query(SELECT_SQL, args,
                (rs, i) -> new Sample(rs.getString("metric_name"), parseLabels(rs.getString("labels")),
                        rs.getLong("timestamp"), rs.getDouble("value")));

        // group -> bucket -> metric -> series -> [sum, count]
        Map<List<String>, Map<Long, Map<String, Map<Map<String, String>, double[]>>>> grouped = new LinkedHashMap<>();
        for (Sample s : samples) {
            // Samples whose labels fail any filter are dropped before they are grouped.
            if (!matches(s.labels, params.getPrometheusLabels())) {
                continue;
            }
            // The key lists the group-by label values in groupBy order. A missing label
            // contributes null, so samples lacking that label share a group.
            List<String> key = groupBy.stream().map(s.labels::get).collect(Collectors.toList());
            // Buckets are aligned to start, not to the epoch. For example, start=1000, step=60 and
            // timestamp=1075 give floorMod(75,60)=15, so the bucket is 1060.
            long bucket = s.timestamp - Math.floorMod(s.timestamp - start, step);
            // A TreeMap keeps the buckets in time order, while groups and metrics keep the order
            // first seen. Series are keyed by their full label map, so rows with identical labels
            // merge into one series.
            double[] acc = grouped.computeIfAbsent(key, k -> new TreeMap<>())
                    .computeIfAbsent(bucket, k -> new LinkedHashMap<>())
                    .computeIfAbsent(s.metric, k -> new LinkedHashMap<>())
                    .computeIfAbsent(s.labels, k -> new double[2]);
            // acc[0] accumulates the values and acc[1] counts the samples of one series in one
            // bucket.
            acc[0] += s.value;
            acc[1] += 1;
        }

        List<TopMetricValues> result = new ArrayList<>();
        grouped.forEach((key, buckets) -> {
            TopMetricValues series = new TopMetricValues();
            for (int i = 0; i < groupBy.size(); i++) {
                series.put(groupBy.get(i), key.get(i));
            }
            List<MetricValues> data = new ArrayList<>();
            buckets.forEach((bucket, metrics) -> {
                MetricValues point = new MetricValues(bucket);
                // For each metric, every series is averaged within the bucket and the averages are
                // added. For example, samples 2 and 4 in one series and 10 in another give 3 + 10
                // = 13. The count is never zero, because an accumulator only exists once a sample
                // has been added to it.
                metrics.forEach((metric, bySeries) -> point.put(metric,
                        bySeries.values().stream().mapToDouble(acc -> acc[0] / acc[1]).sum()));
                data.add(point);
            });
            series.setData(data);
            result.add(series);
        });
        // Groups appear in the order their first sample was read. The SQL has no ORDER BY, so that
        // order depends on the database.
        return result;
    }

    /**
     * Picks the coarsest of interval, minStep and the step needed to keep at most maxPoints
     * buckets. The floor of 1 keeps floorMod from dividing by zero.
     */
    private static long step(MetricQueryParams params, long start, long end) {
        long step = Math.max(nullToZero(params.getInterval()), nullToZero(params.getMinStep()));
        if (params.getMaxPoints() != null && params.getMaxPoints() > 0) {
            // Ceiling division: a range of 7200 s with maxPoints=60 gives (7200+59)/60 = 120, so
            // step = max(interval, minStep, 120).
            long byPoints = (end - start + params.getMaxPoints() - 1) / params.getMaxPoints();
            step = Math.max(step, byPoints);
        }
        return Math.max(step, 1L);
    }

    /**
     * Every filter must match. Keys are compared exactly and values case-insensitively. A null or
     * empty filter list matches every sample, and a filter with a null value never matches.
     */
    private static boolean matches(Map<String, String> labels, List<OcpPrometheusLabel> filters) {
        if (filters == null) {
            return true;
        }
        for (OcpPrometheusLabel f : filters) {
            String v = labels.get(f.getKey());
            if (v == null || !v.equalsIgnoreCase(f.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parseLabels(String json) {
        // A null column yields an empty map. Non-string JSON values are turned into strings with
        // String.valueOf of whatever type the parser produced, and JSON nulls stay null.
        Map<?, ?> raw = json == null ? null : JsonUtils.fromJson(json, Map.class);
        Map<String, String> labels = new LinkedHashMap<>();
        if (raw != null) {
            raw.forEach((k, v) -> labels.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        return labels;
    }

    private static long toEpochSecond(OffsetDateTime time, long defaultValue) {
        return time == null ? defaultValue : time.toEpochSecond();
    }

    private static long nullToZero(Long v) {
        return v == null ? 0L : v;
    }

    /**
     * One row of ocp_metric_data with its labels already parsed. It is used only within a single
     * query.
     */
    private static final class Sample {
        private final String metric;
        private final Map<String, String> labels;
        private final long timestamp;
        private final double value;

        private Sample(String metric, Map<String, String> labels, long timestamp, double value) {
            this.metric = metric;
            this.labels = labels;
            this.timestamp = timestamp;
            this.value = value;
        }
    }
}

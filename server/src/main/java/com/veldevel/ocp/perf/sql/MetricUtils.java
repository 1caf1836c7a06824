/*
 * Turns TopMetricValues series into per-metric time series tagged with label values. Input series
 * are first grouped by the values of the chosen labels. Within each group, all data points are
 * merged per metric name into timestamp/value lists, and each resulting metric becomes one
 * MetricValuesWithLabels that shares its group's Labels. The groupBy methods then regroup those
 * results into a map keyed by Labels, and the ordered variant also sorts each metric's points by
 * timestamp.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

public class MetricUtils {

    /**
     * One point of a metric series, built from a single MetricValues entry together with that
     * entry's timestamp.
     */
    @Data
    @Builder
    @AllArgsConstructor
    public static class TimestampValue {

        public long timestamp;

        public Double value;

    }

    @Data
    @Builder
    public static class MetricWithValues {

        public String metricName;

        public List<TimestampValue> values;

    }

    @Data
    @Builder
    public static class Label {

        public String labelName;

        public String labelValue;

    }

    /**
     * Ordered tuple of label name/value pairs used as a HashMap key. Equality and hash come from
     * the list contents in order, so two series match only when every chosen label has an equal
     * name and value in the same position. It must not be modified after it is put in a map,
     * because its hash would change.
     */
    @Data
    @Builder
    @EqualsAndHashCode(callSuper = true)
    public static class Labels extends ArrayList<Label> {

        private static final long serialVersionUID = 7399617651106565200L;

    }

    /**
     * Pairs one metric's merged series with the label tuple of the group it came from.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetricValuesWithLabels {

        public MetricWithValues values;

        public Labels labels;

    }

    /**
     * Produces one entry per label tuple and metric name, and entries of the same group share one
     * Labels instance. The order across groups and metrics follows HashMap iteration and is
     * unspecified, while points keep their merged input order.
     */
    public static List<MetricValuesWithLabels> parserMetricsWithLabel(List<TopMetricValues> metricValues,
            List<String> labelList) {
        List<MetricValuesWithLabels> metricValuesWithLabelsList = new ArrayList<>();

        Map<Labels, List<TopMetricValues>> metricValuesGroupByLabel = buildValuesGroupByLabel(
                metricValues, labelList);

        for (Entry<Labels, List<TopMetricValues>> entry : metricValuesGroupByLabel.entrySet()) {
            Labels labelValues = entry.getKey();
            List<TopMetricValues> metrics = entry.getValue();
            List<MetricWithValues> metricWithValuesList = buildValuesIgnoreLabel(metrics);
            metricWithValuesList.stream().forEach(value -> {
                MetricValuesWithLabels metricValuesWithLabels = new MetricValuesWithLabels();
                metricValuesWithLabels.setLabels(labelValues);
                metricValuesWithLabels.setValues(value);
                metricValuesWithLabelsList.add(metricValuesWithLabels);
            });
        }
        return metricValuesWithLabelsList;
    }

    /**
     * Gives the same result as parserMetricsWithLabel, except that each metric's points are copied
     * into a new list sorted ascending by timestamp. For example, points at 10 then 5 become 5
     * then 10. The sort is stable on this ordered stream, so points with equal timestamps keep
     * their merged order.
     */
    public static List<MetricValuesWithLabels> parserMetricsWithLabelOrderByTimeStamp(
            List<TopMetricValues> metricValues,
            List<String> labelList) {
        List<MetricValuesWithLabels> metricValuesWithLabelsList = new ArrayList<>();

        Map<Labels, List<TopMetricValues>> metricValuesGroupByLabel = buildValuesGroupByLabel(
                metricValues,
                labelList);

        for (Entry<Labels, List<TopMetricValues>> entry : metricValuesGroupByLabel.entrySet()) {
            Labels labelValues = entry.getKey();
            List<TopMetricValues> metrics = entry.getValue();
            List<MetricWithValues> metricWithValuesList = buildValuesIgnoreLabel(metrics);
            metricWithValuesList.stream().forEach(value -> {
                MetricValuesWithLabels metricValuesWithLabels = new MetricValuesWithLabels();
                metricValuesWithLabels.setLabels(labelValues);
                MetricWithValues orderByTimestamp = MetricWithValues.builder()
                        .metricName(value.metricName)
                        .values(value.getValues().stream()
                                .sorted(Comparator.comparing(TimestampValue::getTimestamp))
                                .collect(Collectors.toList()))
                        .build();

                metricValuesWithLabels.setValues(orderByTimestamp);
                metricValuesWithLabelsList.add(metricValuesWithLabels);
            });
        }
        return metricValuesWithLabelsList;
    }

    /**
     * Regroups the parsed metrics by server IP, tenant id and tenant name. Each map value lists
     * one entry per metric name seen for that combination.
     */
    public static Map<Labels, List<MetricValuesWithLabels>> groupByIpAndTenantLabels(List<TopMetricValues> metricValues) {
        List<MetricValuesWithLabels> metricList =
                MetricUtils.parserMetricsWithLabel(metricValues, Arrays.asList("svr_ip", "ob_tenant_id", "tenant_name"));
        Map<Labels, List<MetricValuesWithLabels>> metricMap = new HashMap<>();
        metricList.forEach(metric -> {
            if (metricMap.containsKey(metric.labels)) {
                metricMap.get(metric.labels).add(metric);
            } else {
                List<MetricValuesWithLabels> labelMetrics = new ArrayList<>();
                labelMetrics.add(metric);
                metricMap.put(metric.labels, labelMetrics);
            }
        });

        return metricMap;
    }

    /**
     * Builds a label tuple for each input series by reading the requested labels in labelList
     * order, then buckets the series by equal tuples. Label values are cast to String, so a
     * non-string value throws ClassCastException. Example: with labels [svr_ip] and series whose
     * svr_ip values are A, A and B, the result has two groups, of sizes 2 and 1.
     */
    private static Map<Labels, List<TopMetricValues>> buildValuesGroupByLabel(
            List<TopMetricValues> metricValuesList,
            List<String> labelList) {
        final Map<Labels, List<TopMetricValues>> groupMetrics = new HashMap<>();
        for (final TopMetricValues metricValues : metricValuesList) {
            // The builder yields an empty list; the values are added before the tuple is used as a
            // key, so its hash is final by the lookup.
            Labels labels = Labels.builder().build();
            labels.addAll(labelList.stream()
                    .map(label -> Label.builder().labelName(label).labelValue((String) metricValues.get(label)).build())
                    .collect(Collectors.toList()));
            if (groupMetrics.containsKey(labels)) {
                groupMetrics.get(labels).add(metricValues);
            } else {
                groupMetrics.put(labels, new ArrayList<TopMetricValues>() {
                    private static final long serialVersionUID = -3272529145831995271L;
                    {
                        add(metricValues);
                    }
                });
            }
        }
        return groupMetrics;
    }


    /**
     * Flattens every data point of every series in the group. Each metric name in a point's map
     * gets a (timestamp, value) pair appended, so series sharing a label tuple are merged without
     * deduplication. Example: two series that each hold cpu=1.0 at t=10 yield cpu
     * [(10,1.0),(10,1.0)].
     */
    private static List<MetricWithValues> buildValuesIgnoreLabel(List<TopMetricValues> metricValuesList) {
        Map<String, List<TimestampValue>> metricValueMap = new HashMap<>();
        for (TopMetricValues values : metricValuesList) {
            List<MetricValues> dataList = values.getData();
            for (MetricValues data: dataList) {
                for (Entry<String, Double> entry: data.entrySet()) {
                    TimestampValue value = new TimestampValue(data.getTimestamp(), entry.getValue());
                    if (metricValueMap.containsKey(entry.getKey())) {
                        metricValueMap.get(entry.getKey()).add(value);
                    } else {
                        metricValueMap.put(entry.getKey(), new ArrayList<TimestampValue>() {
                            private static final long serialVersionUID = -3272529145831995271L;
                            {
                                add(value);
                            }
                        });
                    }
                }
            }
        }
        return metricValueMap.entrySet().stream().map(entry -> MetricWithValues.builder().metricName(entry.getKey())
                .values(entry.getValue()).build()).collect(Collectors.toList());
    }

    /**
     * Performs the same regrouping as groupByIpAndTenantLabels, but on caller-chosen labels. The
     * label order given fixes the tuple order and therefore decides key equality.
     */
    public static Map<Labels, List<MetricValuesWithLabels>> groupByLabels(List<TopMetricValues> metricValues,
            List<String> labels) {
        List<MetricValuesWithLabels> metricList =
                MetricUtils.parserMetricsWithLabel(metricValues, labels);
        Map<Labels, List<MetricValuesWithLabels>> metricMap = new HashMap<>();
        metricList.forEach(metric -> {
            if (metricMap.containsKey(metric.labels)) {
                metricMap.get(metric.labels).add(metric);
            } else {
                List<MetricValuesWithLabels> labelMetrics = new ArrayList<>();
                labelMetrics.add(metric);
                metricMap.put(metric.labels, labelMetrics);
            }
        });

        return metricMap;
    }
}

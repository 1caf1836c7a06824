/*
 * Declares operations that return top SQL statistics for a test parameter object, workload report
 * data for a snapshot id range, and metric series for either a time range or a snapshot id range.
 */
package com.veldevel.ocp.perf.awr;

import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.perf.awr.model.Metric;
import com.veldevel.ocp.perf.awr.model.WorkloadReport;
import com.veldevel.ocp.perf.sql.model.SqlExecutionStatisticalInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;

import java.util.List;

public interface AwrDebugService {
    List<SqlExecutionStatisticalInfo> topSqlForTest(SqlAuditStatTestParam param);

    WorkloadReport getReportData(Long startSnapshotId, Long endSnapshotId);

    List<Metric.MetricStringValuesWithLabels> queryMetricsString(Long startTime, Long endTime);

    /**
     * Returns the same string-valued labelled metric type as queryMetricsString, but the range is
     * given as start and end snapshot ids instead of start and end times.
     */
    List<Metric.MetricStringValuesWithLabels> queryMetricsStringBySnapshotId(Long startSnapshotId, Long endSnapshotId);

    List<TopMetricValues> queryMetrics(Long startTime, Long endTime);
}

/*
 * Declares the workload report operations. It generates a report for a cluster over a start and
 * end snapshot pair, and fetches a stored report as a Spring Resource by cluster and report id. It
 * also pages report descriptions, lists and generates snapshots per cluster and tenant, and
 * produces ASH report results from a request object.
 */
package com.veldevel.ocp.perf.awr;

import com.veldevel.ocp.perf.awr.model.SnapshotInfo;
import com.veldevel.ocp.perf.awr.model.WorkloadReport;
import com.veldevel.ocp.perf.awr.model.WorkloadReportDescription;
import com.veldevel.ocp.perf.sql.diag.model.AshReportRequest;
import com.veldevel.ocp.perf.sql.diag.model.AshReportResult;
import com.veldevel.ocp.perf.sql.diag.model.GenerateSnapshotTaskInfo;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ObWorkloadReportService {

    /**
     * Takes both the cluster id and the cluster name, while the other cluster-scoped methods here
     * take only the cluster id.
     */
    WorkloadReportDescription generateReport(Long clusterId, String clusterName, Long startSnapshotId,
            Long endSnapshotId);

    Resource getWorkloadReport(Long clusterId, Long reportId);

    Page<WorkloadReportDescription> listWorkloadReports(Long clusterId, Pageable pageable);

    List<SnapshotInfo> listWorkloadSnapshots(Long clusterId, Long tenantId);
    
    GenerateSnapshotTaskInfo generateSnapshot(Long clusterId, Long tenantId);

    /**
     * Unlike the other methods it takes no cluster argument, only the snapshot id range, matching
     * AwrDebugService.getReportData.
     */
    WorkloadReport getReportData(Long startSnapshotId, Long endSnapshotId);

    AshReportResult getAshReport(AshReportRequest ashReportRequest);
}

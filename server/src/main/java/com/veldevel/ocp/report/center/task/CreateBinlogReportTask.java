/*
 * Builds the binlog part of a report. findAllIds returns every binlog cluster id from the metadata
 * repository, and generateReport turns a chosen id list into a ReportContent. For each cluster it
 * finds, it adds one row of the requested fields to the details and one row per server to the
 * segment details. Cluster rows hold only the requested field names, while every server row uses
 * the same fixed columns. The services and the repository are fetched from the bean context on
 * each call instead of being kept in fields.
 */
package com.veldevel.ocp.report.center.task;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogClusterResourceStats;
import com.veldevel.ocp.binlog.model.BinlogServer;
import com.veldevel.ocp.binlog.model.BinlogServerResourceStats;
import com.veldevel.ocp.binlog.request.QueryBinlogClusterParam;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.report.center.model.ReportContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class CreateBinlogReportTask extends AbstractCreateReportTask {

    @Override
    public String getName() {
        return "Create binlog report";
    }

    @Override
    public int getDefaultTimeout() {
        return getReportProperties().getCreateBinlogrReportTimeout();
    }

    @Override
    protected List<Long> findAllIds() {
        BinlogClusterRepository binlogClusterRepository = BeanUtils.getBean(BinlogClusterRepository.class);
        return binlogClusterRepository.findAllIds();
    }

    @Override
    protected ReportContent generateReport(Long reportId, List<String> fields, List<Long> idList) {
        BinlogClusterService binlogClusterService = BeanUtils.getBean(BinlogClusterService.class);
        // Only the requested clusters are queried, and the results are keyed by id.
        // Collectors.toMap throws IllegalStateException if the view returns the same id twice.
        QueryBinlogClusterParam param = QueryBinlogClusterParam.builder().binlogClusterIdList(idList).build();
        Map<Long, BinlogCluster> idToBinlogClusterMap = binlogClusterService
                .listBinlogClustersView(param, null)
                .stream()
                .collect(Collectors.toMap(BinlogCluster::getId, t -> t));

        ReportContent reportContent = new ReportContent();
        // The loop walks idList rather than the map, so rows keep the requested order. Ids the
        // view did not return are logged and skipped, so details can be shorter than idList.
        for (Long id : idList) {
            BinlogCluster binlogCluster = idToBinlogClusterMap.get(id);
            if (binlogCluster == null) {
                log.warn("Binlog cluster id {} not found", id);
                continue;
            }
            reportContent.getDetails().add(buildClusterDetails(binlogCluster, fields));
            // Server rows are appended right after their cluster's row is built, so segment
            // details list servers grouped by cluster in the order of idList.
            reportContent.getSegmentDetails().addAll(buildServerDetails(binlogClusterService, binlogCluster.getId()));
        }
        return reportContent;
    }

    /**
     * The map is filled only for field names matched below. Unknown names add no key, and the
     * HashMap keeps no order, so the order of fields does not matter.
     */
    private Map<String, Object> buildClusterDetails(BinlogCluster binlogCluster, List<String> fields) {
        Map<String, Object> report = new HashMap<>();
        for (String field : fields) {
            if ("name".equals(field)) {
                putOrFillEmpty(report, field, binlogCluster.getName());
            } else if ("status".equals(field)) {
                // The status is written as its enum constant name.
                putOrFillEmpty(report, field, binlogCluster.getStatus().name());
            } else if ("version".equals(field)) {
                putOrFillEmpty(report, field, binlogCluster.getVersion());
            } else if ("create_time".equals(field)) {
                putOrFillEmpty(report, field, binlogCluster.getCreateTime());
            } else if ("update_time".equals(field)) {
                putOrFillEmpty(report, field, binlogCluster.getUpdateTime());
            } else if ("tag".equals(field)) {
                // Tags are joined as "key:value" pairs separated by a comma and a space, for
                // example "env:prod, team:db". A null or empty tag collection gives "".
                String tagStr = "";
                if (CollectionUtils.isNotEmpty(binlogCluster.getTags())) {
                    tagStr = binlogCluster.getTags().stream().map(tag -> tag.getKey() + ":" + tag.getValue())
                            .collect(Collectors.joining(", "));
                }
                putOrFillEmpty(report, field, tagStr);
            } else if ("cpu_assigned".equals(field) || "memory_assigned".equals(field)
                    || "disk_used".equals(field)) {
                BinlogClusterResourceStats resourceStats = binlogCluster.getResourceStats();
                // When the cluster has no resource stats, these three fields get no entry at all.
                if (resourceStats != null) {
                    String cpuStr = "";
                    String memoryStr = "";
                    String diskStr = "";
                    if ("cpu_assigned".equals(field)) {
                        // For example, 1.5 CPUs used of 4 gives "1.50/4.00 C".
                        cpuStr = String.format("%.2f/%.2f C", resourceStats.getCpuUsed(), resourceStats.getCpuTotal());
                        putOrFillEmpty(report, field, cpuStr);
                    }
                    if ("memory_assigned".equals(field)) {
                        // Megabytes are divided by 1024.0 to give GiB, so 3072 used of 8192 MB
                        // gives "3.00/8.00 GiB". The disk field below uses the same format.
                        memoryStr = String.format("%.2f/%.2f GiB",
                                resourceStats.getMemoryUsedMb() / 1024.0,
                                resourceStats.getMemoryTotalMb() / 1024.0);
                        putOrFillEmpty(report, field, memoryStr);
                    }
                    if ("disk_used".equals(field)) {
                        diskStr = String.format("%.2f/%.2f GiB",
                                resourceStats.getDiskUsedMb() / 1024.0,
                                resourceStats.getDiskTotalMb() / 1024.0);
                        putOrFillEmpty(report, field, diskStr);
                    }
                }
            }
        }
        return report;
    }

    /**
     * The servers come from a separate getBinlogCluster lookup for the cluster id, not from the
     * view object used for the cluster row. A null or empty server list yields an empty list.
     * Every row carries the cluster name so it can be matched to its cluster within the flat
     * segment list.
     */
    private List<Map<String, Object>> buildServerDetails(BinlogClusterService binlogClusterService, Long clusterId) {
        List<Map<String, Object>> serverDetails = new ArrayList<>();
        BinlogCluster binlogCluster = binlogClusterService.getBinlogCluster(clusterId);
        List<BinlogServer> servers = binlogCluster.getServers();
        if (CollectionUtils.isNotEmpty(servers)) {
            for (BinlogServer binlogServer : servers) {
                Map<String, Object> serverDetailMap = new HashMap<>();
                putOrFillEmpty(serverDetailMap, "cluster_name", binlogCluster.getName());
                putOrFillEmpty(serverDetailMap, "ip", binlogServer.getIp());
                putOrFillEmpty(serverDetailMap, "host_name", binlogServer.getHostName());
                putOrFillEmpty(serverDetailMap, "host_type", binlogServer.getHostTypeName());
                putOrFillEmpty(serverDetailMap, "host_kind", binlogServer.getHostKind());
                putOrFillEmpty(serverDetailMap, "idc_name", binlogServer.getIdcName());
                putOrFillEmpty(serverDetailMap, "region_name", binlogServer.getRegionName());
                putOrFillEmpty(serverDetailMap, "port", binlogServer.getPort());
                BinlogServerResourceStats resourceStats = binlogServer.getResourceStats();
                // The CPU, memory and data disk columns are added only when the server has stats.
                // They use the same used/total formats as the cluster-level fields.
                if (resourceStats != null) {
                    putOrFillEmpty(serverDetailMap, "cpu", String.format("%.2f/%.2f C",
                            resourceStats.getCpuUsed(), resourceStats.getCpuTotal()));
                    putOrFillEmpty(serverDetailMap, "memory", String.format("%.2f/%.2f GiB",
                            resourceStats.getMemoryUsedMb() / 1024.0, resourceStats.getMemoryTotalMb() / 1024.0));
                    putOrFillEmpty(serverDetailMap, "data_disk", String.format("%.2f/%.2f GiB",
                            resourceStats.getDiskUsedMb() / 1024.0, resourceStats.getDiskTotalMb() / 1024.0));
                }
                serverDetails.add(serverDetailMap);
            }
        }
        return serverDetails;
    }
}

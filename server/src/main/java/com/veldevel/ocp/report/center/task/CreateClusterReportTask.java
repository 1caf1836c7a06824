/*
 * Builds an OB cluster report from internal cluster ids. findAllIds supplies every id from the
 * overview repository. generateReport loads the requested clusters page by page through the
 * inherited pageQuery. Then, for each id in order, it adds one detail map built from the requested
 * field names and the server rows from a separate per-cluster stats lookup. Both kinds of map are
 * filled through the inherited putOrFillEmpty, and byte counts go through the inherited
 * bytesToGiB. Services are fetched from BeanUtils inside each method, and the class declares no
 * fields, so it keeps no state between calls.
 */
package com.veldevel.ocp.report.center.task;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.resource.ClusterResourceService;
import com.veldevel.ocp.obops.resource.ClusterResourceStatService;
import com.veldevel.ocp.obops.resource.model.ClusterResourceStats;
import com.veldevel.ocp.obops.resource.model.ServerResourceStats;
import com.veldevel.ocp.report.center.model.ReportContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Builds the OB cluster report: one detail row per requested cluster, plus one segment row per
 * OBServer.
 */
@Slf4j
public class CreateClusterReportTask extends AbstractCreateReportTask {

    @Override
    public String getName() {
        return "Create cluster report";
    }

    @Override
    public int getDefaultTimeout() {
        // The timeout is read from the report properties on every call, so a changed property
        // value takes effect for later calls.
        return getReportProperties().getCreateClusterReportTimeout();
    }

    @Override
    protected List<Long> findAllIds() {
        // Returns ids from the overview repository; these are the internal ids that generateReport
        // later looks up, not OB cluster ids.
        ObClusterOverviewRepository obClusterOverviewRepository =
                BeanUtils.getBean(ObClusterOverviewRepository.class);
        return obClusterOverviewRepository.findAllIds();
    }

    @Override
    protected ReportContent generateReport(Long reportId, List<String> fields, List<Long> idList) {
        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        // The whole idList goes into one filter parameter. Every page request reuses this same
        // object and only the pageable changes.
        ListClusterParam listClusterParam = ListClusterParam.builder().clusterIdList(idList).build();
        // Clusters are gathered page by page through pageQuery and keyed by their internal id. The
        // report still follows the order of idList.
        Map<Long, ClusterInfo> idToClusterMap = pageQuery(
                pageable -> clusterService.listClustersViewForReportCenter(listClusterParam, pageable),
                Cluster::getId
        );
        ReportContent reportContent = new ReportContent();
        // Each entry in idList is looked up on its own. A duplicated id therefore yields a
        // duplicated detail row and duplicated server rows, and an id that no page returned is
        // logged and produces no rows at all.
        for (Long id : idList) {
            ClusterInfo clusterInfo = idToClusterMap.get(id);
            if (clusterInfo == null) {
                log.warn("Cluster id {} not found", id);
                continue;
            }
            reportContent.getDetails().add(buildClusterDetails(clusterInfo, fields));
            // The internal id from idList is passed on for the server stats lookup. The rows
            // themselves show the OB cluster id.
            reportContent.getSegmentDetails().addAll(buildObServerDetails(id, clusterInfo));
        }
        return reportContent;
    }

    /**
     * Only the field names matched below add a key, so an unknown field is silently dropped. A
     * field listed twice writes the same key twice, and the later value wins.
     */
    private Map<String, Object> buildClusterDetails(ClusterInfo clusterInfo, List<String> fields) {
        // Looked up once per cluster row. Only overselling_factor uses it, and that field makes a
        // service call per cluster.
        ClusterResourceService clusterResourceService = BeanUtils.getBean(ClusterResourceService.class);
        Map<String, Object> report = new HashMap<>();
        for (String field : fields) {
            if ("ob_cluster_id".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getObClusterId());
            } else if ("cluster_name".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getName());
            } else if ("tag".equals(field)) {
                String tagStr = "";
                if (CollectionUtils.isNotEmpty(clusterInfo.getTags())) {
                    tagStr = clusterInfo.getTags().stream().map(tag -> tag.getKey() + ":" + tag.getValue())
                            .collect(Collectors.joining(", "));
                }
                putOrFillEmpty(report, field, tagStr);
            } else if ("status".equals(field)) {
                // The status is stored as the enum constant's name, not as the enum value itself.
                putOrFillEmpty(report, field, clusterInfo.getStatus().name());
            } else if ("cpu_percent".equals(field)) {
                // Despite the field name, the value is an assigned/total core count, not a
                // percentage. For example, 2 of 8 cores gives "2.00/8.00 C". A cluster without
                // resource stats gets no key for this field.
                ClusterResourceStats resourceStats = clusterInfo.getResourceStats();
                if (resourceStats != null) {
                    putOrFillEmpty(report, field, String.format("%.2f/%.2f C",
                            resourceStats.getCpuAssigned(), resourceStats.getCpuTotal()));
                }
            } else if ("memory_percent".equals(field)) {
                ClusterResourceStats resourceStats = clusterInfo.getResourceStats();
                if (resourceStats != null) {
                    // Byte counts are converted with bytesToGiB and printed with two decimals,
                    // e.g. "2.00/8.00 GiB".
                    putOrFillEmpty(report, field, String.format("%.2f/%.2f GiB",
                            bytesToGiB(resourceStats.getMemoryAssignedByte()),
                            bytesToGiB(resourceStats.getMemoryTotalByte())));
                }
            } else if ("data_disk_percent".equals(field)) {
                // Data disk shows used rather than assigned bytes. As with the other resource
                // fields, the key is absent when the cluster has no stats.
                ClusterResourceStats resourceStats = clusterInfo.getResourceStats();
                if (resourceStats != null) {
                    putOrFillEmpty(report, field, String.format("%.2f/%.2f GiB",
                            bytesToGiB(resourceStats.getDataDiskUsedByte()),
                            bytesToGiB(resourceStats.getDataDiskTotalByte())));
                }
            } else if ("log_disk_percent".equals(field)) {
                // Log disk follows the data disk pattern: used over total, converted with
                // bytesToGiB, and no key when there are no stats.
                ClusterResourceStats resourceStats = clusterInfo.getResourceStats();
                if (resourceStats != null) {
                    putOrFillEmpty(report, field, String.format("%.2f/%.2f GiB",
                            bytesToGiB(resourceStats.getLogDiskUsedByte()),
                            bytesToGiB(resourceStats.getLogDiskTotalByte())));
                }
            } else if ("tenant_count".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getTenantCount());
            } else if ("version".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getObVersion());
            } else if ("dep_mode".equals(field)) {
                // Per-zone server counts joined by "-", in the order getZones returns them. For
                // example, three zones with one server each give "1-1-1".
                List<String> serverCounts = clusterInfo.getZones().stream()
                        .map(zone -> zone.getServerCount().toString()).collect(Collectors.toList());
                // With no zones this joins an empty list, so the value is an empty string.
                putOrFillEmpty(report, field, String.join("-", serverCounts));
            } else if ("create_time".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getCreateTime());
            } else if ("cgroup_enabled".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getCgroupEnabled());
            } else if ("overselling_factor".equals(field)) {
                // This is the one field that calls a service per cluster. It passes the internal
                // id, not the OB cluster id shown in the report.
                putOrFillEmpty(report, field, clusterResourceService.getOversellingFactor(clusterInfo.getId()));
            } else if ("server_count".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getServerCount());
            } else if ("load_type".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getLoadType());
            } else if ("creator".equals(field)) {
               putOrFillEmpty(report, field, clusterInfo.getCreator());
            } else if ("obproxy_clusters".equals(field)) {
                // Proxy cluster names are joined by "," with no space, unlike tags, which use ",
                // ". A cluster with no proxies gets an empty string.
                String obproxyClusters = "";
                if (CollectionUtils.isNotEmpty(clusterInfo.getObproxyClusters())) {
                    List<String> obproxyList = clusterInfo.getObproxyClusters().stream().map(ObproxyCluster::getName)
                            .collect(Collectors.toList());
                    obproxyClusters = String.join(",", obproxyList);
                }
                putOrFillEmpty(report, field, obproxyClusters);
            } else if ("install_path".equals(field)) {
                // install_path, data_disk_path and log_disk_path all read from the same attributes
                // object on the cluster info.
                putOrFillEmpty(report, field, clusterInfo.getAttributes().getInstallPath());
            } else if ("data_disk_path".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getAttributes().getDataDiskPath());
            } else if ("log_disk_path".equals(field)) {
                putOrFillEmpty(report, field, clusterInfo.getAttributes().getLogDiskPath());
            }
        }
        return report;
    }

    /**
     * One row per server stat. A null or empty stats list yields no rows. Each row repeats
     * ob_cluster_id and cluster_name to tie it to its cluster.
     */
    private List<Map<String, Object>> buildObServerDetails(Long clusterId, ClusterInfo clusterInfo) {
        // Rows are collected in the order serverStatsByCluster returns them. The caller appends
        // them after the rows of earlier clusters, so segment rows stay grouped by cluster in
        // idList order.
        List<Map<String, Object>> serverDetails = new ArrayList<>();
        ClusterResourceStatService clusterResourceStatService = BeanUtils.getBean(ClusterResourceStatService.class);
        // The lookup uses the internal id passed in from generateReport. clusterInfo is used only
        // to copy its identity columns into each row.
        List<ServerResourceStats> serverResourceStats = clusterResourceStatService.serverStatsByCluster(clusterId);
        if (CollectionUtils.isNotEmpty(serverResourceStats)) {
            for (ServerResourceStats stat : serverResourceStats) {
                Map<String, Object> serverDetailMap = new HashMap<>();
                putOrFillEmpty(serverDetailMap, "ob_cluster_id", clusterInfo.getObClusterId());
                putOrFillEmpty(serverDetailMap, "cluster_name", clusterInfo.getName());
                putOrFillEmpty(serverDetailMap, "ip", stat.getIp());
                putOrFillEmpty(serverDetailMap, "zone", stat.getZone());

                // The CPU values are Double and go straight into %.2f. For example, 4.5 assigned
                // of 16 gives "4.50/16.00 C".
                Double cpuAssigned =  stat.getCpuAssigned();
                Double cpuTotal = stat.getCpuTotal();
                // Every server row always gets cpu, memory, data_disk and log_disk keys. No stat
                // value is checked here before formatting.
                putOrFillEmpty(serverDetailMap, "cpu", String.format("%.2f/%.2f C", cpuAssigned, cpuTotal));

                // The memory, data disk and log disk values are Long byte counts. Each goes
                // through bytesToGiB before formatting, matching the cluster-level fields so
                // detail and segment rows use the same units.
                Long memoryAssignedByte = stat.getMemoryAssignedByte();
                Long memoryTotalByte = stat.getMemoryTotalByte();
                putOrFillEmpty(serverDetailMap, "memory",
                        String.format("%.2f/%.2f GiB", bytesToGiB(memoryAssignedByte), bytesToGiB(memoryTotalByte)));

                Long dataDiskUsedByte = stat.getDataDiskUsedByte();
                Long dataDiskTotalByte = stat.getDataDiskTotalByte();
                putOrFillEmpty(serverDetailMap, "data_disk",
                        String.format("%.2f/%.2f GiB", bytesToGiB(dataDiskUsedByte), bytesToGiB(dataDiskTotalByte)));

                Long logDiskUsedByte = stat.getLogDiskUsedByte();
                Long logDiskTotalByte = stat.getLogDiskTotalByte();
                putOrFillEmpty(serverDetailMap, "log_disk",
                        String.format("%.2f/%.2f GiB", bytesToGiB(logDiskUsedByte), bytesToGiB(logDiskTotalByte)));
                // The row is added even if some of its keys came from putOrFillEmpty's empty
                // handling, so every stat yields exactly one row.
                serverDetails.add(serverDetailMap);
            }
        }

        // The returned list is empty when the stats list is null or empty. addAll in
        // generateReport then adds nothing for this cluster, but its detail row is still kept.
        return serverDetails;
    }
}

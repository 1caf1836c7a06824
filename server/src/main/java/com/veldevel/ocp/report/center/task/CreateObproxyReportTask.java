/*
 * Builds the obproxy cluster report on top of AbstractCreateReportTask. findAllIds supplies every
 * cluster id from the repository, and generateReport turns a list of ids into a ReportContent.
 * generateReport loads every cluster once through ObproxyService and indexes them by id. It then
 * walks the requested ids in order, adding one detail row per cluster from the selected fields and
 * one segment row per proxy server in that cluster. Services are fetched with BeanUtils.getBean on
 * each call instead of being held in fields.
 */
package com.veldevel.ocp.report.center.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.model.obproxy.ObLink;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.core.model.obproxy.VersionStatInfo;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.report.center.model.ReportContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Pageable;

@Slf4j
public class CreateObproxyReportTask extends AbstractCreateReportTask {

    @Override
    public String getName() {
        return "Create obproxy cluster report";
    }

    @Override
    public int getDefaultTimeout() {
        return getReportProperties().getCreateObproxyReportTimeout();
    }

    @Override
    protected List<Long> findAllIds() {
        // Returns every obproxy cluster id held in the repository, with no filtering.
        ObproxyClusterRepository obproxyClusterRepository = BeanUtils.getBean(ObproxyClusterRepository.class);
        return obproxyClusterRepository.findAllIds();
    }

    @Override
    protected ReportContent generateReport(Long reportId, List<String> fields, List<Long> idList) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        // Fetches all clusters unpaged with a default param, not just the requested ids, so the
        // cost grows with the total number of clusters rather than with idList; Collectors.toMap
        // throws IllegalStateException if two clusters share an id.
        Map<Long, ObproxyCluster> idToObproxyClusterMap = obproxyService.listObproxyClusters(
            new ListObproxyClusterParam(), Pageable.unpaged()).getContent().stream()
                .collect(Collectors.toMap(ObproxyCluster::getId, t -> t));
        ReportContent reportContent = new ReportContent();
        // Rows follow the order of idList, so an id listed twice yields its rows twice. An id with
        // no matching cluster is logged and skipped, so one stale id does not fail the whole
        // report.
        for (Long id : idList) {
            ObproxyCluster obproxyCluster = idToObproxyClusterMap.get(id);
            if (obproxyCluster == null) {
                log.warn("Obproxy cluster id {} not found", id);
                continue;
            }
            reportContent.getDetails().add(buildClusterDetails(obproxyCluster, fields));
            reportContent.getSegmentDetails().addAll(buildObproxyServerDetails(obproxyCluster));
        }
        return reportContent;
    }

    /**
     * Builds one row whose keys are only the recognised names in fields; unknown names add
     * nothing, and a name listed twice just rewrites the same key.
     */
    private Map<String, Object> buildClusterDetails(ObproxyCluster obproxyCluster, List<String> fields) {
        Map<String, Object> report = new HashMap<>();
        for (String field : fields) {
            if ("obproxy_cluster_name".equals(field)) {
                putOrFillEmpty(report, field, obproxyCluster.getName());
            } else if ("work_mode".equals(field)) {
                putOrFillEmpty(report, field, obproxyCluster.getWorkMode().getValue());
            } else if ("tag".equals(field)) {
                // Tags render as key:value pairs joined by comma-space, e.g. env=prod and team=db
                // give "env:prod, team:db"; null or empty tags give an empty string.
                String tagStr = "";
                if (CollectionUtils.isNotEmpty(obproxyCluster.getTags())) {
                    tagStr = obproxyCluster.getTags().stream()
                        .map(tag -> tag.getKey() + ":" + tag.getValue())
                        .collect(Collectors.joining(", "));
                }
                putOrFillEmpty(report, field, tagStr);
            } else if ("ob_link".equals(field)) {
                // Linked OB clusters are joined by a bare comma, e.g. "c1,c2", unlike the
                // comma-space used for tags; null or empty links give an empty string.
                String obLinkStr = "";
                List<ObLink> obLinks = obproxyCluster.getObLinks();
                if (CollectionUtils.isNotEmpty(obLinks)) {
                    List<String> obLinkNames = obLinks.stream()
                        .map(ObLink::getClusterName).collect(Collectors.toList());
                    obLinkStr = String.join(",", obLinkNames);
                }
                putOrFillEmpty(report, field, obLinkStr);
            } else if ("address".equals(field)) {
                putOrFillEmpty(report, field, obproxyCluster.getAddress());
            } else if ("version".equals(field)) {
                List<String> versions = obproxyCluster.getVersions().stream()
                    .map(VersionStatInfo::getVersion).collect(Collectors.toList());
                putOrFillEmpty(report, field, String.join(",", versions));
            } else if ("create_time".equals(field)) {
                putOrFillEmpty(report, field, obproxyCluster.getCreateTime());
            } else if ("status".equals(field)) {
                putOrFillEmpty(report, field, obproxyCluster.getClusterStatus());
            }
        }
        return report;
    }

    /**
     * One segment row per proxy server, each repeating the cluster name so server rows can be
     * matched back to their cluster row; a null or empty server list yields an empty list.
     */
    private List<Map<String, Object>> buildObproxyServerDetails(ObproxyCluster obproxyCluster) {
        List<Map<String, Object>> serverDetails = new ArrayList<>();
        List<ObproxyServer> obproxies = obproxyCluster.getObproxies();
        if (CollectionUtils.isNotEmpty(obproxies)) {
            for (ObproxyServer obproxyServer : obproxies) {
                Map<String, Object> serverDetailMap = new HashMap<>();
                putOrFillEmpty(serverDetailMap, "obproxy_cluster_name", obproxyCluster.getName());
                putOrFillEmpty(serverDetailMap, "ip", obproxyServer.getIp());
                putOrFillEmpty(serverDetailMap, "sql_port", obproxyServer.getSqlPort());
                putOrFillEmpty(serverDetailMap, "version", obproxyServer.getVersion());
                putOrFillEmpty(serverDetailMap, "last_active_time", obproxyServer.getLastActiveTime());
                putOrFillEmpty(serverDetailMap, "status", obproxyServer.getStatus());
                serverDetails.add(serverDetailMap);
            }
        }
        return serverDetails;
    }
}

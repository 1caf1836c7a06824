/*
 * Builds the arbitration service report. Targets default to every stored arbitration service id,
 * and each target is looked up in a list of all services fetched once. Each service found becomes
 * one row map holding only the requested fields, and the timeout comes from the report properties
 * rather than the base default.
 */
package com.veldevel.ocp.report.center.task;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.arbitration.ArbitrationService;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.report.center.model.ReportContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Pageable;

/**
 * Subtask for creating a arbitration service report.
 */
@Slf4j
public class CreateArbitrationReportTask extends AbstractCreateReportTask {
    @Override
    public String getName() {
        return "Create arbitration report";
    }

    @Override
    public int getDefaultTimeout() {
        return getReportProperties().getCreateArbitrationReportTimeout();
    }

    @Override
    protected List<Long> findAllIds() {
        ArbitrationServiceRepository arbitrationServiceRepository = BeanUtils.getBean(ArbitrationServiceRepository.class);
        return arbitrationServiceRepository.findAllIds();
    }

    @Override
    protected ReportContent generateReport(Long reportId, List<String> fields, List<Long> idList) {
        ArbitrationService arbitrationService = BeanUtils.getBean(ArbitrationService.class);
        // Fetches every arbitration service in one unpaged call with no filters and indexes them
        // by id; Collectors.toMap throws IllegalStateException if two services share an id.
        Map<Long, ArbitrationServiceInfo> idToArbitrationMap = arbitrationService.listArbitrationServices(null,
                null, null, null, Pageable.unpaged()).getContent()
                .stream().collect(Collectors.toMap(ArbitrationServiceInfo::getId, t -> t));
        ReportContent reportContent = new ReportContent();
        // Rows follow the order of idList; ids with no matching service are logged and skipped, so
        // the report may hold fewer rows than targets.
        for (Long id : idList) {
            ArbitrationServiceInfo arbitrationServiceInfo = idToArbitrationMap.get(id);
            if (arbitrationServiceInfo == null) {
                log.warn("Arbitration service info id {} not found", id);
                continue;
            }
            reportContent.getDetails().add(buildArbitrationDetails(arbitrationServiceInfo, fields));
        }
        return reportContent;
    }

    /**
     * Each field name is matched against a fixed set of keys. A name outside that set adds nothing
     * to the row, while a matched key is always present, with an empty string for a null value.
     */
    private Map<String, Object> buildArbitrationDetails(ArbitrationServiceInfo info, List<String> fields) {
        Map<String, Object> report = new HashMap<>();
        for (String field : fields) {
            if ("ip".equals(field)) {
                putOrFillEmpty(report, field, info.getSvrIp());
            } else if ("port".equals(field)) {
                putOrFillEmpty(report, field, info.getSvrPort());
            } else if ("tag".equals(field)) {
                // Tags are rendered as key:value pairs joined by a comma and a space, so tags
                // zone=a and env=prod give "zone:a, env:prod"; no tags give an empty string.
                String tagStr = "";
                if (CollectionUtils.isNotEmpty(info.getTags())) {
                    tagStr = info.getTags().stream()
                            .map(tag -> tag.getKey() + ":" + tag.getValue())
                            .collect(Collectors.joining(", "));
                }
                putOrFillEmpty(report, field, tagStr);
            } else if ("version".equals(field)) {
                putOrFillEmpty(report, field, info.getVersion());
            } else if ("related_cluster".equals(field)) {
                // Cluster names are joined by a bare comma, so clusters c1 and c2 give "c1,c2".
                String clusterStr = "";
                List<RelatedCluster> clusters = info.getClusters();
                if (CollectionUtils.isNotEmpty(clusters)) {
                    List<String> clusterNames = clusters.stream().map(RelatedCluster::getName)
                            .collect(Collectors.toList());
                    clusterStr = String.join(",", clusterNames);
                }
                putOrFillEmpty(report, field, clusterStr);
            } else if ("status".equals(field)) {
                putOrFillEmpty(report, field, info.getStatus().getValue());
            } else if ("group_name".equals(field)) {
                putOrFillEmpty(report, field, info.getGroupName());
            } else if ("description".equals(field)) {
                putOrFillEmpty(report, field, info.getDescription());
            } else if ("create_time".equals(field)) {
                putOrFillEmpty(report, field, info.getCreateTime());
            } else if ("clusters".equals(field)) {
                // Produces the same string as related_cluster, so either key requests the cluster
                // list.
                List<RelatedCluster> clusters = info.getClusters();
                String clusterStr = "";
                if (CollectionUtils.isNotEmpty(clusters)) {
                    List<String> clusterNames = clusters.stream().map(RelatedCluster::getName)
                            .collect(Collectors.toList());
                    clusterStr = String.join(",", clusterNames);
                }
                putOrFillEmpty(report, field, clusterStr);
            }
        }
        return report;
    }
}

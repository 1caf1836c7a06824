/*
 * Builds the host part of a report. findAllIds returns every host id from the host overview
 * repository, and generateReport fills one details row per requested host with the selected
 * fields. All hosts are loaded at once, unpaged and with default query parameters, and then looked
 * up by id. Most fields are read from the Host object itself, but the CPU, memory and disk fields
 * need a remote host lookup through HostService. No segment details are produced.
 */
package com.veldevel.ocp.report.center.task;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.model.host.ServiceSummary;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.report.center.model.ReportContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Pageable;

@Slf4j
public class CreateHostReportTask extends AbstractCreateReportTask {

    @Override
    public String getName() {
        return "Create host report";
    }

    @Override
    public int getDefaultTimeout() {
        return getReportProperties().getCreateHostReportTimeout();
    }

    @Override
    protected List<Long> findAllIds() {
        HostOverviewRepository hostOverviewRepository = BeanUtils.getBean(HostOverviewRepository.class);
        return hostOverviewRepository.findAllIds();
    }

    @Override
    protected ReportContent generateReport(Long reportId, List<String> fields, List<Long> idList) {
        HostService hostService = BeanUtils.getBean(HostService.class);
        // Every host is fetched no matter which ids were requested. Collectors.toMap throws
        // IllegalStateException if two hosts share an id.
        Map<Long, Host> idToHostMap = hostService.findAll(new QueryHostParams(), Pageable.unpaged()).getContent()
                .stream()
                .collect(Collectors.toMap(Host::getId, t -> t));

        ReportContent reportContent = new ReportContent();
        // Rows follow the order of idList. Requested ids missing from the fetched hosts are logged
        // and skipped.
        for (Long id : idList) {
            Host host = idToHostMap.get(id);
            if (host == null) {
                log.warn("Host id {} not found", id);
                continue;
            }
            reportContent.getDetails().add(buildHostDetails(host, fields, hostService));
        }
        return reportContent;
    }

    /**
     * A key is added only for recognized field names. remoteHostInfo is local to one host row, so
     * each host gets its own lookup.
     */
    private Map<String, Object> buildHostDetails(Host host, List<String> fields, HostService hostService) {
        Map<String, Object> report = new HashMap<>();
        RemoteHostInfo remoteHostInfo = null;
        for (String field : fields) {
            if ("ip".equals(field)) {
                putOrFillEmpty(report, field, host.getInnerIpAddress());
            } else if ("host_name".equals(field)) {
                putOrFillEmpty(report, field, host.getName());
            } else if ("tag".equals(field)) {
                String tagStr = "";
                // Tags become "key:value" pairs joined by a comma and a space. A null or empty
                // collection gives "".
                if (CollectionUtils.isNotEmpty(host.getTags())) {
                    tagStr = host.getTags().stream().map(tag -> tag.getKey() + ":" + tag.getValue())
                            .collect(Collectors.joining(", "));
                }
                putOrFillEmpty(report, field, tagStr);
            } else if ("kind".equals(field)) {
                putOrFillEmpty(report, field, host.getKind());
            } else if ("type_name".equals(field)) {
                putOrFillEmpty(report, field, host.getTypeName());
            } else if ("idc_name".equals(field)) {
                putOrFillEmpty(report, field, host.getIdcName());
            } else if ("region_name".equals(field)) {
                putOrFillEmpty(report, field, host.getRegionName());
            } else if ("service".equals(field)) {
                String serviceStr = "";
                // Every service type name is joined with a plain comma and no space, and repeats
                // are kept. Two OB_CLUSTER services therefore give "OB_CLUSTER,OB_CLUSTER".
                Collection<ServiceSummary> services = host.getServices();
                if (CollectionUtils.isNotEmpty(services)) {
                    List<String> serviceNames = services.stream().map(e -> e.getType().name())
                            .collect(Collectors.toList());
                    serviceStr = String.join(",", serviceNames);
                }
                putOrFillEmpty(report, field, serviceStr);
            } else if ("cluster".equals(field)) {
                String clusterStr = "";
                Collection<ServiceSummary> services = host.getServices();
                if (CollectionUtils.isNotEmpty(services)) {
                    // Only services of type OB_CLUSTER contribute, and their names are joined. For
                    // example, services named c1 and c2 of that type give "c1,c2", and a host with
                    // none gives "".
                    List<String> clusters = services.stream()
                            .filter(e -> HostServiceType.OB_CLUSTER.equals(e.getType()))
                            .map(ServiceSummary::getName)
                            .collect(Collectors.toList());
                    clusterStr = String.join(",", clusters);
                }
                putOrFillEmpty(report, field, clusterStr);
            } else if ("ssh_port".equals(field)) {
                putOrFillEmpty(report, field, host.getSshPort());
            } else if ("architecture".equals(field)) {
                putOrFillEmpty(report, field, host.getArchitecture());
            } else if ("cpu_count".equals(field) || "total_memory".equals(field) || "disk_usage".equals(field)) {
                // remote host info is fetched once and shared by all resource fields
                if (remoteHostInfo == null) {
                    // If the lookup returns null, the variable stays null. A later resource field
                    // in the same row then calls findRemoteHostInfo again, and neither field gets
                    // an entry.
                    remoteHostInfo = hostService.findRemoteHostInfo(host.getId());
                }
                if (remoteHostInfo != null) {
                    String valueStr = "";
                    if ("cpu_count".equals(field)) {
                        // The CPU count and total memory are turned into text with String.valueOf.
                        // Disk usage is written as the string the lookup returned.
                        valueStr = String.valueOf(remoteHostInfo.getCpuCount());
                    } else if ("total_memory".equals(field)) {
                        valueStr = String.valueOf(remoteHostInfo.getTotalMemory());
                    } else {
                        valueStr = remoteHostInfo.getDiskUsage();
                    }
                    putOrFillEmpty(report, field, valueStr);
                }
            }
        }
        return report;
    }
}

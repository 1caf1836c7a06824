/*
 * Builds the tenant report on top of AbstractCreateReportTask. findAllIds supplies every tenant id
 * from the tenant overview repository, and generateReport turns a list of ids into a
 * ReportContent. generateReport asks TenantService for just the requested tenants in one unpaged
 * call. For each id found, it fetches that tenant's summary, which supplies charset, collation,
 * whitelist, status and zone data beyond the tenant view. Each tenant adds one detail row built
 * from the selected fields and one segment row per resource unit across its zones.
 */
package com.veldevel.ocp.report.center.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.model.TenantZone;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;
import com.veldevel.ocp.report.center.model.ReportContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Pageable;

@Slf4j
public class CreateTenantReportTask extends AbstractCreateReportTask {

    @Override
    public String getName() {
        return "Create tenant report";
    }

    @Override
    public int getDefaultTimeout() {
        return getReportProperties().getCreateTenantReportTimeout();
    }

    @Override
    protected List<Long> findAllIds() {
        // Returns every tenant id in the overview repository, unfiltered.
        ObTenantOverviewRepository obTenantOverviewRepository = BeanUtils.getBean(ObTenantOverviewRepository.class);
        return obTenantOverviewRepository.findAllIds();
    }

    @Override
    protected ReportContent generateReport(Long reportId, List<String> fields, List<Long> idList) {
        TenantService tenantService = BeanUtils.getBean(TenantService.class);
        // The id list is copied into a set, so duplicates are dropped from the query; the loop
        // below still walks idList, so a repeated id produces repeated rows.
        QueryTenantParam queryTenantParam = QueryTenantParam.builder()
            .tenantIdSet(new HashSet<>(idList)).build();
        // toMap throws IllegalStateException if the result holds two tenants with the same id.
        Map<Long, Tenant> idToTenantMap = tenantService.listTenantView(queryTenantParam, Pageable.unpaged())
            .getContent().stream().collect(Collectors.toMap(Tenant::getId, t -> t));
        ReportContent reportContent = new ReportContent();
        for (Long id : idList) {
            Tenant tenant = idToTenantMap.get(id);
            // Ids the query did not return are logged and skipped instead of failing the report.
            if (tenant == null) {
                log.warn("Tenant id {} not found", id);
                continue;
            }
            // One summary call per tenant, so the number of service calls is one plus the number
            // of tenants found.
            TenantInfo tenantInfo = tenantService.getTenantSummary(tenant.getId());
            reportContent.getDetails().add(buildTenantDetails(tenant, tenantInfo, fields));
            reportContent.getSegmentDetails().addAll(buildUnitDetails(tenant, tenantInfo));
        }
        return reportContent;
    }

    /**
     * Fields mix sources: most come from the tenant view, while charset, collation, white_list and
     * status come from the summary. Unrecognised names add no key, and a repeated name rewrites
     * the same key.
     */
    private Map<String, Object> buildTenantDetails(Tenant tenant, TenantInfo tenantInfo, List<String> fields) {
        Map<String, Object> report = new HashMap<>();
        for (String field : fields) {
            if ("ob_tenant_id".equals(field)) {
                putOrFillEmpty(report, field, tenant.getObTenantId());
            } else if ("tenant_name".equals(field)) {
                putOrFillEmpty(report, field, tenant.getName());
            } else if ("tag".equals(field)) {
                String tagStr = "";
                if (CollectionUtils.isNotEmpty(tenant.getTags())) {
                    tagStr = tenant.getTags().stream()
                        .map(tag -> tag.getKey() + ":" + tag.getValue())
                        .collect(Collectors.joining(", "));
                }
                putOrFillEmpty(report, field, tagStr);
            } else if ("ob_cluster".equals(field)) {
                // Cluster is rendered as name:id, e.g. cluster "c1" with id 3 gives "c1:3";
                // String.format writes "null" for a null part.
                putOrFillEmpty(report, field,
                    String.format("%s:%s", tenant.getClusterName(), tenant.getObClusterId()));
            } else if ("ob_version".equals(field)) {
                putOrFillEmpty(report, field, tenant.getObVersion());
            } else if ("tenant_mode".equals(field)) {
                putOrFillEmpty(report, field, tenant.getMode().getValue());
            } else if ("primary_zone".equals(field)) {
                putOrFillEmpty(report, field, tenant.getPrimaryZone());
            } else if ("read_only".equals(field)) {
                putOrFillEmpty(report, field, tenant.getReadonly());
            } else if ("locked".equals(field)) {
                putOrFillEmpty(report, field, tenant.getLocked());
            } else if ("create_time".equals(field)) {
                putOrFillEmpty(report, field, tenant.getCreateTime());
            } else if ("charset".equals(field)) {
                putOrFillEmpty(report, field, tenantInfo.getCharset());
            } else if ("collation".equals(field)) {
                putOrFillEmpty(report, field, tenantInfo.getCollation());
            } else if ("locality".equals(field)) {
                putOrFillEmpty(report, field, tenant.getLocality());
            } else if ("white_list".equals(field)) {
                putOrFillEmpty(report, field, tenantInfo.getWhitelist());
            } else if ("status".equals(field)) {
                putOrFillEmpty(report, field, tenantInfo.getStatus());
            }
        }
        return report;
    }

    /**
     * Flattens zones and their units into one row per unit. Zone-level values such as zone name,
     * replica type and unit config repeat on every unit of the same zone, e.g. two zones with two
     * units each give four rows. A null or empty zone or unit list contributes nothing.
     */
    private List<Map<String, Object>> buildUnitDetails(Tenant tenant, TenantInfo tenantInfo) {
        List<Map<String, Object>> unitDetails = new ArrayList<>();
        List<TenantZone> zones = tenantInfo.getZones();
        if (CollectionUtils.isNotEmpty(zones)) {
            for (TenantZone zone : zones) {
                List<Unit> units = zone.getUnits();
                if (CollectionUtils.isNotEmpty(units)) {
                    for (Unit unit : units) {
                        Map<String, Object> unitDetailMap = new HashMap<>();
                        putOrFillEmpty(unitDetailMap, "tenant_name", tenant.getName());
                        putOrFillEmpty(unitDetailMap, "ob_tenant_id", tenant.getObTenantId());
                        putOrFillEmpty(unitDetailMap, "ob_cluster",
                            String.format("%s:%s", tenant.getClusterName(), tenant.getObClusterId()));
                        putOrFillEmpty(unitDetailMap, "zone", zone.getName());
                        putOrFillEmpty(unitDetailMap, "replica_type", zone.getReplicaType());
                        UnitConfig unitConfig = zone.getResourcePool().getUnitConfig();
                        // The unit config object is serialised to a JSON string, so the row holds
                        // one text value instead of nested fields.
                        putOrFillEmpty(unitDetailMap, "unit_config", JsonUtils.toJsonString(unitConfig));
                        putOrFillEmpty(unitDetailMap, "server_ip", unit.getServerIp());
                        unitDetails.add(unitDetailMap);
                    }
                }
            }
        }
        return unitDetails;
    }

}

/*
 * Fetches per-tenant SQL alarm thresholds for one cluster from the data platform's
 * /sqlAlarmThresHold endpoint, registered only when ocp.env equals "oas" ignoring case. batchQuery
 * puts only the Action into the URI. It sends the cluster id, tenant id list and alarm type as a
 * POST body, so a long tenant list does not lengthen the URL.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.OasSqlAlarmThresholdAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.OasSqlAlarmThresholdEntity;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class OasSqlAlarmThresholdApiAccessImpl extends ApiAccess implements OasSqlAlarmThresholdAccess {

    @Autowired
    private DataPlatformConfigs configs;

    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlAlarmThresHold";
    }

    @Override
    public List<OasSqlAlarmThresholdEntity> batchQuery(Long clusterId, String sqlAlarmType, List<Long> tenantList) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QueryTenantSQLAlarmThresHold")
            .build().encode().toUri();
        // These keys are the field names sent to the endpoint; a null tenantList or alarm type is
        // put into the map as it is.
        Map<String, Object> map = new HashMap<>();
        map.put("ObClusterId", clusterId);
        map.put("ObTenantIds", tenantList);
        map.put("SqlAlarmType", sqlAlarmType);
        // An empty reply becomes a new empty ArrayList, so this method never returns null.
        return httpCaller.postForList(uri, map, OasSqlAlarmThresholdEntity.class).orElse(new ArrayList<>());
    }
}

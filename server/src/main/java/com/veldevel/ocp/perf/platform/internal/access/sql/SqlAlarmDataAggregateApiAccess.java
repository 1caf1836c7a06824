/*
 * Forwards writes and per-tenant reads of SQL alarm aggregates to the data platform's HTTP API.
 * Both operations build a URL from the configured site address plus a fixed path and choose the
 * remote operation through an Action query parameter. They send their data as a map body through
 * the httpCaller inherited from ApiAccess, which init prepares from the same configs.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.SqlAlarmDataAggregateAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Created only when the ocp.env property equals oas, ignoring case, so in any other environment
 * this bean does not exist.
 */
@Service
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
public class SqlAlarmDataAggregateApiAccess extends ApiAccess implements SqlAlarmDataAggregateAccess {

    @Autowired
    private DataPlatformConfigs configs;

    /**
     * Runs once field injection has set configs, which super.init needs; the remote calls below go
     * through the inherited httpCaller.
     */
    @PostConstruct
    public void init() {
        super.init(configs);
    }

    private String buildUrl() {
        return configs.getDataPlatformSiteUrl() + "/sqlAlarmAggregate";
    }

    @Override
    public void batchSave(List<SqlAlarmDataAggregateEntity> dataList) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "BatchSave")
                .build().encode().toUri();

        Map<String, Object> body = new HashMap<>();
        body.put("DataList", dataList);

        httpCaller.postForObject(uri, body);
    }

    /**
     * Every filter, including the tenant id list, goes in the POST body, and null arguments are
     * still put into the map rather than left out.
     */
    @Override
    public List<SqlAlarmDataAggregateEntity> query(Long obClusterId, String clusterName, Long startTimeUs,
            Long endTimeUs, String sqlType, List<Long> obTenantIdList) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
                .queryParam("Action", "QuerySqlMetricByTenant")
                .build().encode().toUri();

        Map<String, Object> body = new HashMap<>();
        body.put("TenantList", obTenantIdList);
        body.put("ObClusterId", obClusterId);
        body.put("ClusterName", clusterName);
        body.put("SqlType", sqlType);
        body.put("StartTimeUs", startTimeUs);
        body.put("EndTimeUs", endTimeUs);

        // A missing response becomes an empty immutable list, so callers get an empty result
        // instead of null but cannot add to it.
        return httpCaller.postForList(uri, body, SqlAlarmDataAggregateEntity.class)
                .orElse(Collections.emptyList());
    }
}

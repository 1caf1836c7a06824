/*
 * Fetches the cluster-wide slow-SQL trend from the data platform's HTTP API, as a Spring service
 * present only when ocp.env equals oas, ignoring case. The init method hands the injected configs
 * to the base class. clusterSlowSqlTendency then builds an encoded /slowsql URI with Action
 * QuerySlowSqlTendency plus cluster and time-window parameters, and reads a list through the
 * inherited httpCaller.
 */
package com.veldevel.ocp.perf.platform.internal.access.sql;

import com.veldevel.ocp.perf.data.access.sql.SqlAuditSampleStatisticsAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.ApiAccess;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;

import jakarta.annotation.PostConstruct;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlAuditSampleStatisticsApiAccessImpl extends ApiAccess implements
                                                                     SqlAuditSampleStatisticsAccess {

    @Autowired
    private DataPlatformConfigs configs;

    @PostConstruct
    public void init() {
        super.init(configs);
    }

    @Override
    public void deleteAll() {
        // do nothing
    }

    private String buildUrl() {
        // Uses the same /slowsql base as the sample access class, so both reach one endpoint and
        // differ only by Action.
        return configs.getDataPlatformSiteUrl() + "/slowsql";
    }

    @Override
    public List<SeriesCount> clusterSlowSqlTendency(Long startTimeUs, Long endTimeUs,
                                                  Long obClusterId, String clusterName) {
        URI uri = UriComponentsBuilder.fromHttpUrl(buildUrl())
            .queryParam("Action", "QuerySlowSqlTendency")
            .queryParam("ObClusterId", obClusterId)
            .queryParam("ClusterName", clusterName)
            .queryParam("StartTimeUs", startTimeUs)
            .queryParam("EndTimeUs", endTimeUs)
            .build().encode().toUri();
        // An empty response becomes null rather than an empty list.
        return httpCaller.getForList(uri, SeriesCount.class).orElse(null);
    }

}

/*
 * Caches, per tenant, how many stats-gather statistics have gone unrefreshed for each day
 * threshold in StatsGatherOverview.STATISTIC_DAYS. A scheduled job walks every cluster id and
 * merges each cluster's per-tenant day counts into one shared concurrent map. Reads fall back to
 * loading the tenant's whole cluster when the tenant has no entry. Each cluster is queried through
 * a system-root operator, and the tenant ids it reports are translated into the metadata tenant
 * ids used as map keys.
 */
package com.veldevel.ocp.stats.gather.schedule;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.statsgather.model.NoUpdatedStatsGatherStatistics;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;
import com.veldevel.ocp.stats.gather.model.StatsGatherOverview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class StatsGatherOverviewDetailCache {

    @Autowired
    private SystemRootObOperatorFactory systemRootObOperatorFactory;
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Map<tenantId, Map<noUpdatedDay, count>>.
     **/
    private final Map<Long, Map<Integer, Long>> tenantStatsGatherStatisticMap = new ConcurrentHashMap<>();

    /**
     * The job runs 60 seconds after startup and then with a fixed delay from the property, which
     * defaults to 3600 seconds. putAll merges by tenant key, so a tenant missing from the latest
     * result keeps its previous entry.
     */
    @Scheduled(fixedDelayString = "${ocp.stats.gather.overview.refresh.interval.seconds:3600}",
            initialDelay = 60 /* second */, timeUnit = TimeUnit.SECONDS)
    @Async
    public void syncStatsGatherOverviewDetail() {
        List<Long> allClusterIds = obClusterOverviewRepository.findAllIds();
        allClusterIds.forEach(clusterId -> tenantStatsGatherStatisticMap.putAll(
                getNoUpdatedStatsGatherStatisticsMap(clusterId)));
    }

    /**
     * On a missing or empty entry, the tenant's cluster is queried synchronously, which also
     * refreshes every other tenant of that cluster. An unknown tenant id throws NotFoundException.
     * The result can still be null if the cluster query returned no rows for this tenant.
     */
    public Map<Integer, Long> getStatsGatherOverviewDetails(long tenantId) {
        Map<Integer, Long> statsGatherOverviewMap = tenantStatsGatherStatisticMap.get(tenantId);
        if (MapUtils.isEmpty(statsGatherOverviewMap)) {
            ObTenantOverview obTenantOverview = obTenantOverviewRepository.findById(tenantId)
                    .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                            ErrorCodes.COMMON_NOT_FOUND, tenantId));
            long clusterId = obTenantOverview.getClusterId();
            tenantStatsGatherStatisticMap.putAll(getNoUpdatedStatsGatherStatisticsMap(clusterId));
        }
        return tenantStatsGatherStatisticMap.get(tenantId);
    }

    private Map<Long, Map<Integer, Long>> getNoUpdatedStatsGatherStatisticsMap(long clusterId) {
        Map<Long, Map<Integer, Long>> partMap = new HashMap<>();
        try {
            ObOperator operator = systemRootObOperatorFactory.createObOperator(clusterId);
            // Maps each tenant id reported by the cluster to its metadata id. Collectors.toMap
            // throws on a duplicate key, and the outer catch then returns an empty map.
            Map<Long, Long> tenantIdMap = obTenantOverviewRepository.findByClusterId(clusterId).stream()
                    .collect(Collectors.toMap(ObTenantOverview::getObTenantId, ObTenantOverview::getId));

            for (Integer noUpdatedDay : StatsGatherOverview.STATISTIC_DAYS) {
                List<NoUpdatedStatsGatherStatistics> noUpdatedStatsGatherStatistics = new ArrayList<>();
                // A failure for one day threshold is logged and leaves that threshold's list
                // empty, so the other thresholds still run.
                try {
                    noUpdatedStatsGatherStatistics = operator.statsGather()
                            .getNoUpdatedStatsGatherStatistics(noUpdatedDay,
                                    propertyManager.getStatsGatherQueryOverviewTimeoutSeconds());
                } catch (Exception e) {
                    log.warn("getNoUpdatedStatsGatherStatistics failed, clusterId = {}, noUpdatedDay: {}", clusterId,
                            noUpdatedDay);
                }
                if (CollectionUtils.isEmpty(noUpdatedStatsGatherStatistics)) {
                    log.warn("Can not find stats gather statistics, cluster:{}, noUpdatedDay:{}",
                            clusterId, noUpdatedDay);
                }
                // Rows for tenants with no metadata record are skipped. For example, if
                // STATISTIC_DAYS held 7 and 30 and a known tenant reported 12 and 3, its entry
                // would be {7=12, 30=3}.
                for (NoUpdatedStatsGatherStatistics statistic : noUpdatedStatsGatherStatistics) {
                    Long obTenantId = statistic.getTenantId();
                    if (!tenantIdMap.containsKey(obTenantId)) {
                        continue;
                    }
                    Long noUpdatedCount = statistic.getNoUpdatedCount();
                    Map<Integer, Long> dayCounts = partMap.computeIfAbsent(tenantIdMap.get(obTenantId),
                            k -> new HashMap<>());
                    dayCounts.put(noUpdatedDay, noUpdatedCount);
                }
            }
        } catch (Exception e) {
            log.warn("Can not getNoUpdatedStatsGatherStatisticsMap from ob. exception:", e);
        }
        log.info("Sync getNoUpdatedStatsGatherStatisticsMap ok, statisticMap = {}", partMap);

        return partMap;
    }
}

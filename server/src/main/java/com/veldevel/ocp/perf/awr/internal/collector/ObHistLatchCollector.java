/*
 * Produces hour-over-hour differences of latch counters for one cluster. getObLatch reads the
 * latches cached for the previous clock hour, replaces the cache with a fresh listing from the
 * monitor operator, and subtracts old from new for each latch matched by tenant id and latch name.
 * Without a snapshot from exactly the previous hour it returns an empty list, though the fresh
 * snapshot is still stored for the next hour.
 */
package com.veldevel.ocp.perf.awr.internal.collector;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObLatch;
import com.veldevel.ocp.perf.awr.entity.ObHistHourCacheEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.ObHistHourCacheRepository;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ObHistLatchCollector extends AbstractHourlyCollector<ObLatch> {

    private static final ObHistHourCacheEntity.HourCacheType TYPE = ObHistHourCacheEntity.HourCacheType.OB_LATCH;

    public ObHistLatchCollector(SystemObOperatorFactory systemObOperatorFactory,
                                ObHistHourCacheRepository obHistHourCacheRepository) {
        super(systemObOperatorFactory, obHistHourCacheRepository);
    }

    @Override
    ObHistHourCacheEntity.HourCacheType getCacheType() {
        return TYPE;
    }

    /**
     * The history read must come before recache, which deletes every cached latch row of this
     * cluster; in one transaction, a save that throws also undoes that delete.
     */
    @Transactional
    public List<ObLatch> getObLatch(Long clusterId) {
        List<ObLatch> historyValues = getLastHourCachedData(clusterId, ObLatch.class);
        List<ObLatch> nowValues = recache(clusterId, ObMonitorOperator::listObLatches);
        if (historyValues.isEmpty()) {
            log.info("History ObLatch is empty, clusterId={}", clusterId);
            return Collections.emptyList();
        }
        return calDelta(historyValues, nowValues, latch -> latch.getObTenantId() + ":" + latch.getName());
    }

    /**
     * Tenant id and name come from the newer sample; each counter is now minus past, e.g. gets
     * 1500 against 1200 gives 300.
     */
    @Override
    public ObLatch delta(ObLatch now, ObLatch past) {
        return ObLatch.builder()
            .obTenantId(now.getObTenantId())
            .name(now.getName())
            .gets(now.getGets() - past.getGets())
            .misses(now.getMisses() - past.getMisses())
            .sleeps(now.getSleeps() - past.getSleeps())
            .immediateGets(now.getImmediateGets() - past.getImmediateGets())
            .immediateMisses(now.getImmediateMisses() - past.getImmediateMisses())
            .spinGets(now.getSpinGets() - past.getSpinGets())
            .waitTime(now.getWaitTime() - past.getWaitTime())
            .build();
    }

    /**
     * The name column holds only the latch name, with the tenant id in its own column; the JSON
     * copy is what the previous-hour read parses back.
     */
    @Override
    public ObHistHourCacheEntity mapToCache(ObLatch latch) {
        return ObHistHourCacheEntity.builder()
            .cacheType(TYPE)
            .obTenantId(latch.getObTenantId())
            .name(latch.getName())
            .value(JsonUtils.toJsonString(latch))
            .createTime(OffsetDateTime.now())
            .build();
    }
}

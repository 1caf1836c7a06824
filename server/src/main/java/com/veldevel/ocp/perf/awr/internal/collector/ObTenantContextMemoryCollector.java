/*
 * Reports how each tenant's memory contexts changed since the previous clock hour.
 * getTenantContextMemory reads the snapshot cached for that hour, caches a fresh listing from the
 * monitor operator in its place, and pairs entries by tenant id and context name to subtract them.
 * Without a snapshot from exactly the previous hour the result is empty, though the fresh snapshot
 * is still stored.
 */
package com.veldevel.ocp.perf.awr.internal.collector;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObTenantContextMemory;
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
public class ObTenantContextMemoryCollector extends AbstractHourlyCollector<ObTenantContextMemory> {

    private static final ObHistHourCacheEntity.HourCacheType TYPE =
        ObHistHourCacheEntity.HourCacheType.TENANT_CONTEXT_MEMORY;

    ObTenantContextMemoryCollector(SystemObOperatorFactory systemObOperatorFactory,
                                   ObHistHourCacheRepository obHistHourCacheRepository) {
        super(systemObOperatorFactory, obHistHourCacheRepository);
    }

    @Override
    ObHistHourCacheEntity.HourCacheType getCacheType() {
        return TYPE;
    }

    /**
     * Order matters: recache removes every cached row of this type for the cluster, so the
     * previous hour must be read first, inside the same transaction.
     */
    @Transactional
    public List<ObTenantContextMemory> getTenantContextMemory(Long clusterId) {
        List<ObTenantContextMemory> historyValues = getLastHourCachedData(clusterId, ObTenantContextMemory.class);
        List<ObTenantContextMemory> nowValues = recache(clusterId, ObMonitorOperator::listObTenantContextMemory);
        if (historyValues.isEmpty()) {
            log.info("History tenant context memory is empty, clusterId={}", clusterId);
            return Collections.emptyList();
        }
        return calDelta(historyValues, nowValues, memory -> memory.getObTenantId() + ":" + memory.getContext());
    }

    /**
     * Each field is now minus past, so a value that shrank gives a negative result, e.g. hold 800
     * now against 1000 before gives -200.
     */
    @Override
    ObTenantContextMemory delta(ObTenantContextMemory now, ObTenantContextMemory past) {
        return ObTenantContextMemory.builder()
            .obTenantId(now.getObTenantId())
            .context(now.getContext())
            .hold(now.getHold() - past.getHold())
            .used(now.getUsed() - past.getUsed())
            .count(now.getCount() - past.getCount())
            .build();
    }

    /**
     * The context name fills the name column and the tenant id its own column; the JSON copy of
     * the whole object is what the previous-hour read parses back.
     */
    @Override
    ObHistHourCacheEntity mapToCache(ObTenantContextMemory obTenantContextMemory) {
        return ObHistHourCacheEntity.builder()
            .cacheType(TYPE)
            .obTenantId(obTenantContextMemory.getObTenantId())
            .name(obTenantContextMemory.getContext())
            .value(JsonUtils.toJsonString(obTenantContextMemory))
            .createTime(OffsetDateTime.now())
            .build();
    }
}

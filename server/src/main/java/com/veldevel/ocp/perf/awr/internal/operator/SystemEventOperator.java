/*
 * Copies the wait-event totals reported for a cluster into snapshot history rows, one per event of
 * each tenant the cluster entity still lists. generateSnapshot fetches the events through
 * ObSystemEventCollector and builds the set of the cluster's tenant ids. It then filters and maps
 * each event and writes the rows with a single batchReplaceInto call.
 */
package com.veldevel.ocp.perf.awr.internal.operator;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.operator.monitor.model.ObSystemEvent;
import com.veldevel.ocp.perf.awr.access.ObHistSystemEventAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistSystemEventEntity;
import com.veldevel.ocp.perf.awr.internal.collector.ObSystemEventCollector;
import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;
import com.veldevel.ocp.perf.sql.diag.internal.operator.DeferredSnapshotItemOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("SystemEventSnapshotOperator")
public class SystemEventOperator implements DeferredSnapshotItemOperator {

    @Autowired
    private ObHistSystemEventAccess obHistSystemEventMapper;

    @Autowired
    private ObSystemEventCollector obSystemEventCollector;

    @Override
    public String name() {
        return "SystemEventSnapshotOperator";
    }

    @Override
    public void generateSnapshot(GenerateSnapshotContext context) {
        log.debug("[System event] start generate snapshot, context = {}", context);
        Long clusterId = context.clusterEntity.getId();

        List<ObSystemEvent> systemEvents = obSystemEventCollector.getSystemEvent(clusterId);
        // Tenant ids known to the cluster entity; any event whose tenant id is not in this set is
        // skipped.
        Set<Long> obTenantIds = context.clusterEntity.getTenants().stream().map(ObTenantEntity::getObTenantId).collect(Collectors.toSet());
        List<ObHistSystemEventEntity> systemEventEntities = new ArrayList<>();
        for (ObSystemEvent systemEvent : systemEvents) {
            // Tenant ids up to and including 1000 are skipped. So 1000 itself is dropped, while
            // 1001 is kept if the cluster still lists it.
            if (systemEvent.getObTenantId() <= 1000L || !obTenantIds.contains(systemEvent.getObTenantId())) {
                // cluster level events or tenant dropped
                continue;
            }

            // Event counters are copied as the collector reports them; no difference against an
            // earlier snapshot is taken here.
            ObHistSystemEventEntity eventEntity = ObHistSystemEventEntity.builder()
                    .obClusterId(context.clusterEntity.getObClusterId())
                    .clusterName(context.clusterEntity.getName())
                    .snapshotId(context.snapshotId)
                    .obTenantId(systemEvent.getObTenantId())
                    .endIntervalTime(context.endIntervalTime)
                    .eventId(systemEvent.getEventId())
                    .eventName(systemEvent.getEventName())
                    .waitClass(systemEvent.getWaitClass())
                    .totalWaits(systemEvent.getTotalWaits())
                    .totalTimeouts(systemEvent.getTotalTimeouts())
                    .timeWaitedUs(systemEvent.getTimeWaitedUs())
                    .build();
            systemEventEntities.add(eventEntity);
        }
        log.info("[System event] store {} targets", systemEventEntities.size());

        // The batch write runs only when at least one row survived filtering, so an empty result
        // writes nothing.
        if (CollectionUtils.isNotEmpty(systemEventEntities)) {
            obHistSystemEventMapper.batchReplaceInto(systemEventEntities);
        }
    }
}

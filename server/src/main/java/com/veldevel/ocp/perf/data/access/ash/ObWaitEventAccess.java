/*
 * Looks up wait-event rows by a list of event ids and stores a batch of them in one call.
 */
package com.veldevel.ocp.perf.data.access.ash;

import com.veldevel.ocp.perf.ash.entity.monitordb.ObWaitEventEntity;

import java.util.List;

public interface ObWaitEventAccess {
    List<ObWaitEventEntity> findByEventIdIn(List<Long> uniqueKey);

    void saveAll(List<ObWaitEventEntity> toInsertList);
}

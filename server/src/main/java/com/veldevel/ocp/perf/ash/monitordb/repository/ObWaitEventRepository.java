/*
 * Spring Data JPA repository for wait-event entities keyed by Long ids, with Specification
 * filtering and a batch lookup by event id.
 */
package com.veldevel.ocp.perf.ash.monitordb.repository;

import com.veldevel.ocp.perf.ash.entity.monitordb.ObWaitEventEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ObWaitEventRepository extends JpaRepository<ObWaitEventEntity, Long>, JpaSpecificationExecutor<ObWaitEventEntity> {
    /**
     * Spring Data derives an IN query from the method name, and ids with no matching row are
     * simply absent from the result.
     */
    List<ObWaitEventEntity> findByEventIdIn(List<Long> eventIds);
}

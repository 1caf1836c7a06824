/*
 * Spring Data JPA repository for LBObjectEntity rows keyed by a Long id. Besides the inherited
 * CRUD and Specification-based criteria queries, it declares derived finders that match on parent,
 * or on object type plus external id scoped by app name or by parent.
 */
package com.veldevel.ocp.lb.manager.repo;

import com.veldevel.ocp.lb.manager.entity.LBObjectEntity;
import com.veldevel.ocp.lb.manager.model.LBObjectType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface LBObjectRepository
        extends JpaRepository<LBObjectEntity, Long>, JpaSpecificationExecutor<LBObjectEntity> {
    List<LBObjectEntity> findAllByParentId(Long parentId);

    /**
     * Returns a list, not a single entity, so more than one row may match the type, external id
     * and app name.
     */
    List<LBObjectEntity> findAllByObjectTypeAndExternalIdAndAppName(LBObjectType objectType, Long externalId,
                                                                    String appName);

    List<LBObjectEntity> findAllByObjectTypeAndExternalIdAndParentId(LBObjectType objectType, Long externalId,
                                                                     Long parentId);

    /**
     * Derived delete that removes every entity whose id is in the given list.
     */
    void deleteAllByIdIn(List<Long> ids);
}

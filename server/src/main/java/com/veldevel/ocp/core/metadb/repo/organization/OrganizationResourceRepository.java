/*
 * Spring Data repository over OrganizationResourceEntity for listing, checking and removing
 * resource links.
 */
package com.veldevel.ocp.core.metadb.repo.organization;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface OrganizationResourceRepository extends JpaRepository<OrganizationResourceEntity, Long> {

    List<OrganizationResourceEntity> findByOrganizationIdAndResourceType(Long organizationId, String resourceType);

    /**
     * Runs an existence query instead of loading rows.
     */
    boolean existsByOrganizationIdAndResourceTypeAndResourceId(Long organizationId, String resourceType,
            Long resourceId);

    /**
     * A derived delete that loads the matching entities and removes them one by one inside the
     * transaction. It does nothing when no row matches.
     */
    @Modifying
    @Transactional
    void deleteByResourceTypeAndResourceId(String resourceType, Long resourceId);
}

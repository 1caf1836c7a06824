/*
 * Ties resources to organizations through the organization-resource repository, working out the
 * organization from the current user. Adding and listing both go through currentOrganizationId, so
 * rows written and rows read use the same organization. Deletion works by resource type and id
 * alone.
 */
package com.veldevel.ocp.core.security.organization;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.metadb.repo.organization.OrganizationResourceEntity;
import com.veldevel.ocp.core.metadb.repo.organization.OrganizationResourceRepository;
import com.veldevel.ocp.core.security.AuthenticationFacade;

/**
 * Records which organization owns a resource: a resource created by a user belongs to that user's organization
 * (the built-in admin's is the default organization, id 1).
 */
@Component
public class OrganizationResourceManager {

    /**
     * Fallback whenever the current user has no id, no user row or no organization.
     */
    public static final long DEFAULT_ORGANIZATION_ID = 1L;

    private final AuthenticationFacade authenticationFacade;
    private final UserRepository userRepository;
    private final OrganizationResourceRepository resourceRepository;

    public OrganizationResourceManager(AuthenticationFacade authenticationFacade, UserRepository userRepository,
            OrganizationResourceRepository resourceRepository) {
        this.authenticationFacade = authenticationFacade;
        this.userRepository = userRepository;
        this.resourceRepository = resourceRepository;
    }

    /** The organization of the current user. */
    public Long currentOrganizationId() {
        Long userId = authenticationFacade.currentUserId();
        // Optional.map gives empty when getOrganizationId is null, so that case falls back too.
        // Example: with no user in the context the facade gives the admin, id 1; if that user row
        // has no organization, the result is 1.
        return (userId == null ? java.util.Optional.<UserEntity>empty() : userRepository.findById(userId))
                .map(UserEntity::getOrganizationId)
                .orElse(DEFAULT_ORGANIZATION_ID);
    }

    /**
     * The existence check and the save run in one transaction.
     */
    @Transactional
    public void addResourceForCurrentOrganization(ResourceType type, Long resourceId) {
        Long orgId = currentOrganizationId();
        // Checked first so that a repeated call with the same organization, type and resource adds
        // no second row; the type is stored by its enum name.
        if (!resourceRepository.existsByOrganizationIdAndResourceTypeAndResourceId(orgId, type.name(), resourceId)) {
            resourceRepository.save(OrganizationResourceEntity.builder()
                    .organizationId(orgId).resourceType(type.name()).resourceId(resourceId).build());
        }
    }

    /** Removes the resource from every organization (it is gone). */
    @Transactional
    public void deleteResourceForCurrentOrganization(ResourceType type, Long resourceId) {
        // Matches on type and id only, so the rows of every organization holding this resource go,
        // not just the current one's.
        resourceRepository.deleteByResourceTypeAndResourceId(type.name(), resourceId);
    }

    /** Ids of the resources of the type the current user's organization owns. */
    public Set<Long> currentOrganizationResourceIds(String resourceType) {
        // The type string is compared as given, so pass the ResourceType name to match rows
        // written by addResourceForCurrentOrganization; duplicate ids collapse in the set.
        return resourceRepository.findByOrganizationIdAndResourceType(currentOrganizationId(), resourceType).stream()
                .map(OrganizationResourceEntity::getResourceId).collect(Collectors.toSet());
    }
}

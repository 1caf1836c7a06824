/*
 * Behaves as an organization service with no organizations, users or resources. Each mutation,
 * whether adding or removing users and resources, sharing, or deleting, returns without effect.
 * Create, update and parent-setting calls return null instead of the saved organization. Reads
 * mostly return null, but findResourceOrganizations and getResourceList return empty lists and
 * findOptionalOrgByExternalId returns Optional.empty(), so null checks depend on the method, not
 * the class.
 */
package com.veldevel.ocp.perf.platform.internal.empty;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.security.organization.param.OrganizationParam;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;
import com.veldevel.ocp.core.security.organization.param.ShareResourceParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class EmptyOrganizationServiceImpl implements OrganizationService {
    @Override
    public List<Organization> listOrganizations() {
        // Null, not an empty list, so a loop over all organizations needs a null guard.
        return null;
    }

    @Override
    public List<Long> listUsers(Long organizationId) {
        // No membership is looked up; both listUsers overloads give null for any id, known or not.
        return null;
    }

    @Override
    public List<Long> listUsers(String organizationExternalId) {
        return null;
    }

    @Override
    public List<Organization> createOrganizations(List<OrganizationParam> organizationParams) {
        // No organization is created for any param, and the caller gets null rather than a list
        // sized to its input.
        return null;
    }

    @Override
    public List<Organization> findResourceOrganizations(Long resourceId, String resourceType) {
        // Empty list for any resource id and type, so asking which organizations own a resource
        // finds none without needing a null check.
        return Collections.emptyList();
    }

    @Override
    public List<Resource> listResourcesByType(Long organizationId, String resourceType) {
        return null;
    }

    @Override
    public List<Resource> listResourcesByType(String organizationExternalId, String resourceType) {
        return null;
    }

    @Override
    public List<Resource> listResourcesByType(String resourceType) {
        // Like the three listResources overloads, all three listResourcesByType overloads return
        // null regardless of type or organization key.
        return null;
    }

    @Override
    public List<Resource> listResources(Long organizationId) {
        return null;
    }

    @Override
    public List<Resource> listResources() {
        return null;
    }

    @Override
    public List<Resource> listResources(String organizationExternalId) {
        return null;
    }

    @Override
    public Organization findOrganizationByExternalId(String externalId) {
        return null;
    }

    @Override
    public Optional<OrganizationEntity> findOptionalOrgByExternalId(String externalId) {
        // Optional.empty() here, while findOrganizationByExternalId above returns plain null for
        // the same external id.
        return Optional.empty();
    }

    @Override
    public Organization findOrganizationById(Long id) {
        return null;
    }

    @Override
    public List<Organization> findOrganizationsByParentExternalId(String parentExternalId) {
        return null;
    }

    /**
     * Nothing is stored, so a following listResources still returns null.
     */
    @Override
    public void addResources(Long fromOrgId, Long targetId, List<ResourceParam> resourceParamList) {
        
    }

    @Override
    public void addResources(String organizationExternalId, List<ResourceParam> resourceParamList) {
        
    }

    @Override
    public void addResource(Long organizationId, ResourceParam resourceParam) {
        
    }

    @Override
    public void addResource(String organizationExternalId, ResourceParam resourceParam) {
        
    }

    @Override
    public void removeResources(Long organizationId, String resourceType, List<Long> resourceIds) {
        
    }

    /**
     * Deleting a resource that no organization holds raises no error, because nothing is looked
     * up.
     */
    @Override
    public void deleteResource(ResourceType type, Long resourceId) {
        
    }

    @Override
    public void removeResources(String organizationExternalId, String resourceType, List<Long> resourceIds) {
        
    }

    @Override
    public void removeResource(Long organizationId, String resourceType, Long resourceId) {
        
    }

    @Override
    public void removeResource(String organizationExternalId, String resourceType, Long resourceId) {
        
    }

    @Override
    public void deleteOrganization(Long id) {
        
    }

    @Override
    public void deleteOrganization(String externalId) {
        
    }

    /**
     * Membership is not recorded, so listUsers afterwards still returns null.
     */
    @Override
    public void addUser(Long organizationId, Long userId) {
        
    }

    @Override
    public void addUser(String organizationExternalId, Long userId) {
        
    }

    @Override
    public void removeUser(Long organizationId, Long userId) {
        
    }

    @Override
    public void removeUser(String organizationExternalId, Long userId) {
        
    }

    @Override
    public Organization updateOrganization(Long id, OrganizationParam organizationParam) {
        // Both updateOrganization overloads return null, so the caller cannot read the updated
        // fields back from the result.
        return null;
    }

    @Override
    public Organization updateOrganization(String id, OrganizationParam organizationParam) {
        return null;
    }

    @Override
    public OrganizationEntity createOrganization(OrganizationEntity organization) {
        // Null, not the entity passed in, so reading a generated id from the result throws
        // NullPointerException.
        return null;
    }

    @Override
    public void shareResources(Long targetId, ShareResourceParam param) {
        
    }

    @Override
    public OrganizationEntity findOrganizationByName(String name) {
        return null;
    }

    @Override
    public Organization setParentExternalId(Long organizationId, String parentOrgExternalId) {
        return null;
    }

    @Override
    public List<Resource> getResourceList(Map<ResourceType, List<Resource>> resourceTypeListMap) {
        // The grouped map is not read, so an empty immutable list comes back even when the map
        // holds resources.
        return Collections.emptyList();
    }
}

/*
 * Declares the organization operations: creating, updating and deleting organizations, assigning
 * users and resources to them, and looking them up. Most operations come in pairs, one naming the
 * organization by its numeric id and one by its external id. Organizations link to a parent
 * through parentExternalId. Resource types are mostly passed as strings; deleteResource and
 * getResourceList use the ResourceType enum instead.
 */
package com.veldevel.ocp.core.security.organization;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;
import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.security.organization.param.OrganizationParam;
import com.veldevel.ocp.core.security.organization.param.ResourceParam;
import com.veldevel.ocp.core.security.organization.param.ShareResourceParam;

/**
 * Organizations, their users and the resources they own.
 */
public interface OrganizationService {

    List<Organization> listOrganizations();

    /**
     * Returns ids, not user models.
     */
    List<Long> listUsers(Long organizationId);

    List<Long> listUsers(String organizationExternalId);

    List<Organization> createOrganizations(List<OrganizationParam> organizationParams);

    List<Organization> findResourceOrganizations(Long resourceId, String resourceType);

    List<Resource> listResourcesByType(Long organizationId, String resourceType);

    List<Resource> listResourcesByType(String organizationExternalId, String resourceType);

    List<Resource> listResourcesByType(String resourceType);

    List<Resource> listResources(Long organizationId);

    List<Resource> listResources();

    List<Resource> listResources(String organizationExternalId);

    Organization findOrganizationByExternalId(String externalId);

    /**
     * Gives the entity in an Optional, where findOrganizationByExternalId gives the model.
     */
    Optional<OrganizationEntity> findOptionalOrgByExternalId(String externalId);

    Organization findOrganizationById(Long id);

    List<Organization> findOrganizationsByParentExternalId(String parentExternalId);

    /**
     * Names both a source and a target organization; shareResources takes the same inputs, with
     * the source id and the resource list bundled in ShareResourceParam.
     */
    void addResources(Long fromOrgId, Long targetId, List<ResourceParam> resourceParamList);

    void addResources(String organizationExternalId, List<ResourceParam> resourceParamList);

    void addResource(Long organizationId, ResourceParam resourceParam);

    void addResource(String organizationExternalId, ResourceParam resourceParam);

    void removeResources(Long organizationId, String resourceType, List<Long> resourceIds);

    /**
     * Takes the type as the ResourceType enum and no organization, unlike the remove methods.
     */
    void deleteResource(ResourceType type, Long resourceId);

    void removeResources(String organizationExternalId, String resourceType, List<Long> resourceIds);

    void removeResource(Long organizationId, String resourceType, Long resourceId);

    void removeResource(String organizationExternalId, String resourceType, Long resourceId);

    void deleteOrganization(Long id);

    void deleteOrganization(String externalId);

    void addUser(Long organizationId, Long userId);

    void addUser(String organizationExternalId, Long userId);

    void removeUser(Long organizationId, Long userId);

    void removeUser(String organizationExternalId, Long userId);

    Organization updateOrganization(Long id, OrganizationParam organizationParam);

    Organization updateOrganization(String id, OrganizationParam organizationParam);

    /**
     * Takes and returns the entity, where createOrganizations works on params and models.
     */
    OrganizationEntity createOrganization(OrganizationEntity organization);

    void shareResources(Long targetId, ShareResourceParam param);

    OrganizationEntity findOrganizationByName(String name);

    /**
     * Sets the parent by its external id, the key parentExternalId holds.
     */
    Organization setParentExternalId(Long organizationId, String parentOrgExternalId);

    /**
     * Takes resources already grouped by ResourceType.
     */
    List<Resource> getResourceList(Map<ResourceType, List<Resource>> resourceTypeListMap);

}

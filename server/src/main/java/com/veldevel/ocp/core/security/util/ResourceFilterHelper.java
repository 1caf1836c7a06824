package com.veldevel.ocp.core.security.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;

/**
 * Filters resources by what the current user may access. A permission is "TYPE:ACTION" (e.g. "CLUSTER:READ").
 * The built-in admin accesses everything; another user the resources of the type its organization owns.
 */
@Component
public class ResourceFilterHelper {

    private final AuthenticationFacade authenticationFacade;
    private final OrganizationResourceManager organizationResourceManager;

    public ResourceFilterHelper(AuthenticationFacade authenticationFacade,
            OrganizationResourceManager organizationResourceManager) {
        this.authenticationFacade = authenticationFacade;
        this.organizationResourceManager = organizationResourceManager;
    }

    public <T> List<T> getAccessibleResources(String permission, List<T> resources, Function<T, Long> idFunction) {
        if (resources == null) {
            return new ArrayList<>();
        }
        if (authenticationFacade.isAdmin()) {
            return new ArrayList<>(resources);
        }
        Set<Long> owned = organizationResourceManager.currentOrganizationResourceIds(resourceType(permission));
        return resources.stream().filter(r -> owned.contains(idFunction.apply(r))).collect(Collectors.toList());
    }

    /** Throws when any of the resources is not accessible with the permission. */
    public <T> void validateResourcesAccessible(String permission, Collection<T> resources,
            Function<T, Long> idFunction) {
        if (resources == null || resources.isEmpty() || authenticationFacade.isAdmin()) {
            return;
        }
        Set<Long> owned = organizationResourceManager.currentOrganizationResourceIds(resourceType(permission));
        List<Long> denied = resources.stream().map(idFunction).filter(id -> !owned.contains(id))
                .collect(Collectors.toList());
        if (!denied.isEmpty()) {
            throw ErrorCodes.IAM_RESOURCE_NOT_ACCESSIBLE.exception(permission, denied);
        }
    }

    static String resourceType(String permission) {
        int colon = permission.indexOf(':');
        return colon < 0 ? permission : permission.substring(0, colon);
    }
}

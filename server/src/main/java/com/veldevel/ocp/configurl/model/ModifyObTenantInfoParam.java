/*
 * Holds the fields for changing a tenant's record; Bean Validation rejects a null or empty cluster
 * or tenant name whenever the object is validated.
 */
package com.veldevel.ocp.configurl.model;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ModifyObTenantInfoParam {

    // ObClusterName
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String clusterName;
    // ObTenant
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String tenantName;
    /**
     * No constraint applies here, so null passes validation.
     */
    private String role;
    // ServiceName
    private String serviceName;
}

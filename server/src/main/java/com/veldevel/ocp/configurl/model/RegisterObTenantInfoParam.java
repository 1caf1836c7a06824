/*
 * Request parameters for registering a tenant, checked by Jakarta Bean Validation when a validator
 * runs; Lombok adds accessors, a builder and both constructors.
 */
package com.veldevel.ocp.configurl.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Positive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RegisterObTenantInfoParam {

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String clusterName;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String tenantName;

    @Positive
    private Long tenantId;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String role;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String serviceName;

}

/*
 * Both names are required: when validated, @NotEmpty rejects null and the empty string but lets
 * whitespace-only text through.
 */
package com.veldevel.ocp.configurl.model;

import jakarta.validation.constraints.NotEmpty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DeleteObTenantInfoParam {

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String clusterName;

    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private String tenantName;
}

/*
 * Input for creating a host type: bean validation rejects a null name but accepts an empty one,
 * and description is optional.
 */
package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class CreateHostTypeRequest {
    @NotNull(message = "{error.common.field.value.not.null}")
    String name;
    String description;
}

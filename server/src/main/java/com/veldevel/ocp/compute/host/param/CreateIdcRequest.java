/*
 * Request body for creating an IDC, with a name, an optional description and a region id. Lombok
 * generates accessors, constructors and a builder.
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
public class CreateIdcRequest {
    /**
     * Braces make Bean Validation look the message key up in the message bundle.
     */
    @NotNull(message = "{error.common.field.value.not.null}")
    String name;
    String description;
    @NotNull(message = "{error.common.field.value.not.null}")
    long regionId;
}

/*
 * Request carrying a new swap option as free text; Lombok supplies accessors, builder and both
 * constructors.
 */
package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SetSwapRequest {
    private String newOption;
}

/*
 * Update input holding only a description; Lombok generates accessors, builder and both
 * constructors.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@Builder
public class UpdateHostTypeRequest {
    String description;
}

/*
 * Names one resource by its type string and id, for the organization service's add methods.
 */
package com.veldevel.ocp.core.security.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceParam {

    private String resourceType;
    private Long resourceId;
}

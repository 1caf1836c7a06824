/*
 * Carries the id, type and name of one resource; type is a plain string, not the ResourceType
 * enum.
 */
package com.veldevel.ocp.core.security.organization.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A resource owned by an organization. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Resource {

    private Long id;
    private String type;
    private String name;
}

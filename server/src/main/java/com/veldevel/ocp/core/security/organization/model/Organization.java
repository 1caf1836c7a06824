/*
 * An organization as callers see it; parentExternalId holds the parent's externalId, not its
 * numeric id.
 */
package com.veldevel.ocp.core.security.organization.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Organization {

    private Long id;
    private String name;
    private String externalId;
    private String parentExternalId;
    private String description;
}

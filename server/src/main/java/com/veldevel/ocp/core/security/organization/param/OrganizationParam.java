/*
 * Input for creating or updating an organization: Organization's fields without the id; the parent
 * is named by external id.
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
public class OrganizationParam {

    private String name;
    private String externalId;
    private String parentExternalId;
    private String description;
}

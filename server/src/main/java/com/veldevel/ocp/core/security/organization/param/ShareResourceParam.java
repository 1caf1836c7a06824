package com.veldevel.ocp.core.security.organization.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Resources of one organization to share with another. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShareResourceParam {

    private Long fromOrganizationId;
    private List<ResourceParam> resources;
}

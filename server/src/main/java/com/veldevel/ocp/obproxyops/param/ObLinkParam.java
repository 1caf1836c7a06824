/*
 * Fields describing an OB link: clusterId, clusterName, obClusterId and ocpClusterId, each
 * nullable and settable through the builder.
 */
package com.veldevel.ocp.obproxyops.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLinkParam {
    private Long clusterId;
    private String clusterName;
    private Long obClusterId;
    private Long ocpClusterId;
}

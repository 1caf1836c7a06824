/*
 * Lombok data holder for a server IP, zone, config URL, rsList, cluster name and id, and
 * optionString, built by builder or either constructor.
 */
package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class StartObServerProcessArguments {

    private String serverIp;
    private String zoneName;
    private String configUrl;
    private String rsList;
    private String clusterName;
    private Long obClusterId;
    private String optionString;
}

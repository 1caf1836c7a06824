/*
 * Groups package names by cluster, then by zone; each zone entry names its zones, operating system
 * and architecture alongside one package name.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeNodeClusterRpm {
    private Long ocpClusterId;
    private Long clusterId;
    private List<ZoneRpm> zoneRpms;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ZoneRpm {
        /**
         * Single zone name marked deprecated; the list field beside it holds several zone names.
         */
        @Deprecated
        private String zone;

        private List<String> zoneNameList;
        private String packageOperatingSystem;
        private String architecture;
        private String rpmName;
    }
}

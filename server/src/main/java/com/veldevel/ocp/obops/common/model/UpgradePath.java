/*
 * Lombok data model for an upgrade plan: the clusters to upgrade, the ordered upgrade nodes and an
 * edition name. Each cluster entry is built from an operation-side cluster record plus its
 * management cluster, and holds zones. Each zone joins its package operating system and
 * architecture into one dotted key, which the static helper splits back into a pair.
 */
package com.veldevel.ocp.obops.common.model;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.common.OcpClusterView;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UpgradePath {

    private List<UpgradePathCluster> clusters;

    private List<UpgradeNode> path;

    private String editionName;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class UpgradePathCluster {

        private Long id;

        private String name;

        private Long obClusterId;

        private ObClusterType type;

        private List<UpgradePathZone> zones;

        private OcpClusterView ocpCluster;

        public static UpgradePathCluster of(McObCluster obCluster, OcpCluster ocpCluster) {
            // Zones are not set here and stay null until assigned; the OCP-side id goes to id,
            // while the cluster's own id goes to obClusterId.
            return UpgradePathCluster.builder()
                    .id(obCluster.getOcpObClusterId())
                    .name(obCluster.getObClusterName())
                    .obClusterId(obCluster.getObClusterId())
                    .type(obCluster.getType())
                    .ocpCluster(OcpClusterView.of(ocpCluster))
                    .build();
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class UpgradePathZone {

        @Deprecated
        private String name;

        private List<String> nameList;

        private String packageOperatingSystem;

        private String architecture;

        public String getOperatingSystemAndArchKey() {
            // Plain string concatenation, so a null field shows as the text null; linux and x86_64
            // give linux.x86_64.
            return packageOperatingSystem + "." + architecture;
        }

        public static Pair<String, String> separateOperatingSystemAndArchKey(String key) {
            // Splits at the first dot, so linux.x86_64 becomes the pair linux and x86_64.
            return Pair.of(StringUtils.substringBefore(key, "."), StringUtils.substringAfter(key, "."));
        }
    }
}

package com.veldevel.ocp.obops.common.param;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.common.param.ClusterZoneOsListParam.ClusterZoneOs.ZonePackageOperatingSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Per-cluster lists of zone and package operating system pairs. Converts to and from a nested map
 * keyed by cluster id as a decimal string.
 */
@Getter
@AllArgsConstructor
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
@Builder
public class ClusterZoneOsListParam {

    private List<ClusterZoneOs> clusterZoneOsList;

    /**
     * Converts the clusterZoneOsList to a mapping of clusterId to a map of zone to its packageOperatingSystem.
     *
     * @return a map where the key is clusterId, and the value is a map of zone to packageOperatingSystem.
     */
    public Map<String, Map<String, String>> toMap() {
        // Null and empty lists both give a new mutable empty map, never null.
        if (clusterZoneOsList == null || clusterZoneOsList.isEmpty()) {
            return new HashMap<>();
        }
        // Null items and null cluster ids are skipped. A repeated cluster id, or a repeated zone
        // within one cluster, makes Collectors.toMap throw IllegalStateException. A null
        // packageOperatingSystem throws NullPointerException, since Collectors.toMap rejects null
        // values.
        return clusterZoneOsList.stream()
                .filter(item -> item != null && item.getClusterId() != null)
                .collect(Collectors.toMap(
                        item -> String.valueOf(item.getClusterId()),
                        clusterZoneOs -> {
                            // A cluster with no zones still appears in the result, mapped to an
                            // empty map.
                            if (clusterZoneOs.getZoneOsList() == null || clusterZoneOs.getZoneOsList().isEmpty()) {
                                return new HashMap<>();
                            }
                            return clusterZoneOs.getZoneOsList().stream()
                                    .filter(zoneOs -> zoneOs != null && zoneOs.getZone() != null)
                                    .collect(Collectors.toMap(
                                            ZonePackageOperatingSystem::getZone,
                                            ZonePackageOperatingSystem::getPackageOperatingSystem));
                        }));
    }

    /**
     * Converts a map of string (clusterId) to a map of string (zone) and string (osPackage)
     * into an object of type ClusterZoneOsListParam.
     *
     * @param map a map where the key is clusterId, and the value is a map of zone to packageOperatingSystem
     * @return a ClusterZoneOsListParam object
     */
    public static ClusterZoneOsListParam fromMap(Map<String, Map<String, String>> map) {
        // Null or empty input gives an instance whose list is null, not empty.
        if (map == null || map.isEmpty()) {
            return builder().build();
        }

        List<ClusterZoneOs> clusterZoneOsList = map.entrySet().stream()
                .map(entry -> {
                    Map<String, String> zoneOsMap = entry.getValue();
                    // Stays null for a null or empty zone map, so toMap followed by fromMap turns
                    // an empty zone list into null.
                    List<ZonePackageOperatingSystem> zoneOsList = null;

                    if (zoneOsMap != null && !zoneOsMap.isEmpty()) {
                        zoneOsList = zoneOsMap.entrySet().stream()
                                .map(zoneOsEntry -> ZonePackageOperatingSystem.builder()
                                        .zone(zoneOsEntry.getKey())
                                        .packageOperatingSystem(zoneOsEntry.getValue())
                                        .build())
                                .collect(Collectors.toList());
                    }

                    // Keys must parse as a long, for example "1001" gives 1001L. A non-numeric or
                    // null key throws NumberFormatException.
                    return ClusterZoneOs.builder()
                            .clusterId(Long.valueOf(entry.getKey()))
                            .zoneOsList(zoneOsList)
                            .build();
                })
                .collect(Collectors.toList());

        return builder()
                .clusterZoneOsList(clusterZoneOsList)
                .build();
    }

    /**
     * Get the zone to packageOperatingSystem mapping for a specific clusterId.
     */
    public Map<String, String> getZoneOsMapByClusterId(Long clusterId) {
        // Returns a new empty map rather than null when the list or id is missing or nothing
        // matches.
        if (clusterZoneOsList == null || clusterId == null) {
            return new HashMap<>();
        }

        // Only the first entry with a matching id is used, and later duplicates are ignored. The
        // duplicate-zone and null-value rules of toMap apply here too.
        return clusterZoneOsList.stream()
                .filter(item -> clusterId.equals(item.getClusterId()))
                .findFirst()
                .map(clusterZoneOs -> {
                    if (clusterZoneOs.getZoneOsList() == null || clusterZoneOs.getZoneOsList().isEmpty()) {
                        return new HashMap<String, String>();
                    }
                    return clusterZoneOs.getZoneOsList().stream()
                            .filter(zoneOs -> zoneOs != null && zoneOs.getZone() != null)
                            .collect(Collectors.toMap(
                                    ZonePackageOperatingSystem::getZone,
                                    ZonePackageOperatingSystem::getPackageOperatingSystem));
                })
                .orElse(new HashMap<>());
    }

    /**
     * Helper method to create from ObClusterEntity list for primary-standby scenario.
     * Uses default packageOperatingSystem "el7".
     *
     * @param obClusters list of ObClusterEntity
     * @return ClusterZoneOsListParam with all zones using default "el7"
     */
    public static ClusterZoneOsListParam fromObClustersForPrimaryStandby(
            List<? extends ObClusterEntity> obClusters) {
        if (obClusters == null || obClusters.isEmpty()) {
            return builder().build();
        }

        // Every zone of every cluster gets el7, and zone order follows getZones().
        final String defaultPackageOs = "el7";

        List<ClusterZoneOs> clusterZoneOsList = obClusters.stream()
                .map(obCluster -> {
                    List<ZonePackageOperatingSystem> zoneOsList = obCluster.getZones().stream()
                            .map(zone -> ZonePackageOperatingSystem.builder()
                                    .zone(zone.getName())
                                    .packageOperatingSystem(defaultPackageOs)
                                    .build())
                            .collect(Collectors.toList());
                    return ClusterZoneOs.builder()
                            .clusterId(obCluster.getId())
                            .zoneOsList(zoneOsList)
                            .build();
                })
                .collect(Collectors.toList());

        return builder()
                .clusterZoneOsList(clusterZoneOsList)
                .build();
    }

    /**
     * Helper method to create from ObClusterEntity list for single cluster scenario.
     *
     * @param obClusters list of ObClusterEntity
     * @param primaryClusterZone2PackageOs zone to package operating system mapping from primary cluster,
     *                                     null means use default "el7"
     * @return ClusterZoneOsListParam with zone packages configured from primaryClusterZone2PackageOs, or "el7" if null
     */
    public static ClusterZoneOsListParam fromObClustersForSingleCluster(
            List<? extends ObClusterEntity> obClusters,
            Map<String, String> primaryClusterZone2PackageOs) {
        if (obClusters == null || obClusters.isEmpty()) {
            return builder().build();
        }

        final String defaultPackageOs = "el7";

        // When primaryClusterZone2PackageOs is empty, use default "el7" for all zones
        boolean useDefault = primaryClusterZone2PackageOs == null || primaryClusterZone2PackageOs.isEmpty();

        List<ClusterZoneOs> clusterZoneOsList = obClusters.stream()
                .map(obCluster -> {
                    // The one primary mapping is applied to every cluster, matched by zone name
                    // alone, so equally named zones in different clusters get the same value.
                    List<ZonePackageOperatingSystem> zoneOsList = obCluster.getZones().stream()
                            .map(zone -> {
                                // Zones absent from the primary mapping fall back to el7. A zone
                                // present with a null value yields null, because getOrDefault
                                // substitutes only for absent keys.
                                String packageOs = useDefault
                                        ? defaultPackageOs
                                        : primaryClusterZone2PackageOs.getOrDefault(zone.getName(), defaultPackageOs);
                                return ZonePackageOperatingSystem.builder()
                                        .zone(zone.getName())
                                        .packageOperatingSystem(packageOs)
                                        .build();
                            })
                            .collect(Collectors.toList());
                    return ClusterZoneOs.builder()
                            .clusterId(obCluster.getId())
                            .zoneOsList(zoneOsList)
                            .build();
                })
                .collect(Collectors.toList());

        return builder()
                .clusterZoneOsList(clusterZoneOsList)
                .build();
    }

    /**
     * Value equality here lets the outer class's equals and hashCode compare whole lists by
     * content.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class ClusterZoneOs {
        private Long clusterId;
        private List<ZonePackageOperatingSystem> zoneOsList;

        @Data
        @AllArgsConstructor
        @NoArgsConstructor
        @Builder
        public static class ZonePackageOperatingSystem {
            private String zone;
            private String packageOperatingSystem;

        }

    }

}

/*
 * Lombok holders with two nested static classes, a cluster reference and host entries, that make
 * up the entries of an AlarmTarget's includeTargets list.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One target of an alarm scope: a cluster and, for host scopes, its hosts.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmTargetInstance {

    private AlarmTargetCluster cluster;

    private List<AlarmTargetHost> hosts;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetCluster {
        /**
         * Two cluster ids sit side by side, clusterId and obClusterId; nothing here ties one to
         * the other.
         */
        private Long clusterId;
        private Long obClusterId;
        private String name;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetHost {
        /**
         * Carries both its own id and a hostId, plus the host's IP as text.
         */
        private Long id;
        private Long hostId;
        private String hostIp;
    }
}

/*
 * Lombok-generated holder of one log service cluster, with accessors, equals/hashCode, a no-arg
 * and an all-args constructor, and a builder that a subclass also annotated with @SuperBuilder can
 * extend. Zones carry their own server lists, so the whole cluster topology travels in this one
 * object.
 */
package com.veldevel.ocp.logservice.model;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.logservice.param.LogServiceStartupParameters;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A log service cluster with its zones and servers, the masked object store URL and the OB clusters
 * bound to it.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceCluster {
    private Long id;
    private String name;
    private String version;
    private LogServiceClusterStatus status;
    private LogServiceStartupParameters startupParameters;
    private LogServiceInstallAttributes installAttributes;
    private String objectStoreUrl;
    private List<LogServiceZone> zones;
    /**
     * Each bound OB cluster is reduced to its id and name, using the nested type below.
     */
    private List<BasicObClusterInfo> associatedObClusters;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BasicObClusterInfo {
        private Long id;
        private String name;
    }
}

/*
 * Lombok holder of one zone of a log service cluster, which points back to its cluster by
 * clusterId and carries its servers.
 */
package com.veldevel.ocp.logservice.model;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceZoneStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A zone of a log service cluster; region is the region's name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceZone {
    private Long id;
    private String name;
    private Long clusterId;
    private String region;
    private LogServiceZoneStatus status;
    private String architecture;
    private String packageOperatingSystem;
    /**
     * Servers of this zone; each server also repeats the zone's id and name.
     */
    private List<LogServiceServer> servers;
}

/*
 * Flat Lombok holder of one log service server, combining its own ports, paths, run user, status
 * and binary version with facts copied from its host, IDC and region.
 */
package com.veldevel.ocp.logservice.model;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A log service server with the facts of its host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceServer {
    private Long id;
    private Long zoneId;
    private String zoneName;
    /**
     * The host id links to the host whose name, type, IDC, region and kind fill the last fields.
     */
    private Long hostId;
    private String ip;
    private Integer svrPort;
    private Integer webPort;
    private String installPath;
    private String runPath;
    private String runUser;
    private Boolean isLm;
    private LogServiceServerStatus status;
    private String binVersion;
    private String hostName;
    private String hostTypeName;
    private String idcName;
    private String regionName;
    private String hostKind;
}

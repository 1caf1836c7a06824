package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Install attributes of a log service cluster, kept as JSON in its attributes column.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceClusterAttributes {
    private String installPath;
    private String runPath;
    private String runUser;
    private Integer svrPort;
    private Integer webPort;
    private String logDiskPath;
    private String objectStoragePath;
}

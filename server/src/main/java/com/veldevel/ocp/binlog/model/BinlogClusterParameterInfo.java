/*
 * Plain data holder for a binlog cluster parameter's metadata, with Lombok-generated accessors,
 * equals, hashCode, toString and both constructors.
 */
package com.veldevel.ocp.binlog.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of a binlog cluster parameter.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterParameterInfo {

    private String name;

    private String defaultValue;

    private String description;

    private Boolean needRestart;

    private String version;
}

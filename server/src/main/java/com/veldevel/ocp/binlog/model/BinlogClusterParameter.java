package com.veldevel.ocp.binlog.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binlog cluster parameter with its current value and, when known, its metadata.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterParameter {

    private String name;

    private String value;

    private String defaultValue;

    private String description;

    private Boolean needRestart;
}

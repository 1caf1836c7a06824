package com.veldevel.ocp.binlog.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binlog instance variable with its current value and metadata.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstanceParameter {

    private String name;

    private String value;

    private String defaultValue;

    private String description;

    private Boolean needRestart;

    private String version;
}

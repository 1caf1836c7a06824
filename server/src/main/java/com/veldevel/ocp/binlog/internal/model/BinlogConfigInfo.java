package com.veldevel.ocp.binlog.internal.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of a binlog cluster parameter with its description resolved for the current locale.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BinlogConfigInfo {

    private String name;

    private String defaultValue;

    private String description;

    private Boolean needRestart;

    private String version;
}

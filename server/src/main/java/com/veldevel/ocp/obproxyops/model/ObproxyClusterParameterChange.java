/*
 * Record of one obproxy cluster parameter change: which parameter, its value before and after, and
 * when it changed.
 */
package com.veldevel.ocp.obproxyops.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ObproxyClusterParameterChange {
    private Long id;
    private Long obproxyClusterId;
    private String name;
    private String oldValue;
    private String newValue;
    private OffsetDateTime changeTime;
}

/*
 * Plain holder of four texts describing one risk; level is free text here, not an enum, so no set
 * of values is checked.
 */
package com.veldevel.ocp.diagnosis.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One risk anticipated for a cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RiskItem {
    private String name;
    private String level;
    private String description;
    private String suggestion;
}

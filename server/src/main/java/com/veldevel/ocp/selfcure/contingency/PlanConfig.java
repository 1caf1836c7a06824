package com.veldevel.ocp.selfcure.contingency;

import lombok.Data;

/**
 * A stored contingency config: which plan an event starts, and whether it is enabled.
 */
@Data
public class PlanConfig {
    private Long id;
    private String eventName;
    private String level;
    private String planName;
    private boolean enabled;
}

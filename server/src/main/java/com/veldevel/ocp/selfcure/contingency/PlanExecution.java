package com.veldevel.ocp.selfcure.contingency;

import lombok.Data;

/**
 * One run of a plan's operations, started by a submitter; status true when it succeeded.
 */
@Data
public class PlanExecution {
    private Long id;
    private long planId;
    private String submitter;
    private Boolean status;
}

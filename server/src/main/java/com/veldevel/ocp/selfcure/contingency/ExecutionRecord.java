package com.veldevel.ocp.selfcure.contingency;

import lombok.Data;

/**
 * The stored result of one operation within a plan execution.
 */
@Data
public class ExecutionRecord {
    private Long id;
    private long planExecutionId;
    private long operationId;
    private String result;
}

package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.OperationResult;
import com.veldevel.ocp.selfcure.common.Params;

import lombok.Data;

/**
 * One operation of a plan, with the params it ran with and its last result.
 */
@Data
public class Operation<T> {
    private Long id;
    private long planId;
    private String name;
    private Params params;
    private OperationResult<T> result;
}

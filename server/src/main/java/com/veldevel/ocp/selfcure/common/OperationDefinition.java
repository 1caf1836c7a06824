package com.veldevel.ocp.selfcure.common;

import java.util.Collection;

/**
 * A named operation a plan or analyzer can run. A failure is returned in the result (see
 * OperationResult.hasException), not thrown.
 */
public interface OperationDefinition<T> {

    OperationType type();

    String name();

    /**
     * Names of the params execute reads.
     */
    Collection<String> paramNames();

    OperationResult<T> execute(Params params);
}

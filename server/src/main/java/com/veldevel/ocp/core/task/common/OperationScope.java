package com.veldevel.ocp.core.task.common;

import lombok.Getter;

/**
 * What an operation flow acts on, stored in the context as OPERATION_SCOPE.
 */
@Getter
public enum OperationScope {
    CLUSTER("CLUSTER"),
    HOST("HOST"),
    TENANT("TENANT");

    private final String value;

    OperationScope(String value) {
        this.value = value;
    }
}

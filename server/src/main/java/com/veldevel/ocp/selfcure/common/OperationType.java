package com.veldevel.ocp.selfcure.common;

/**
 * Role of an operation in a plan: analysis, pre/post check, or the operation itself.
 */
public enum OperationType {
    ANALYZER, CHECKER, OPERATION
}

package com.veldevel.ocp.perf.sql.diag.model;

/**
 * State of a diagnosis (or snapshot) task's result.
 */
public enum DiagnosisResultType {
    RUNNING,
    SUCCESS,
    FAILED
}

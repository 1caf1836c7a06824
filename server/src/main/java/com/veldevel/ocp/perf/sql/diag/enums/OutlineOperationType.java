package com.veldevel.ocp.perf.sql.diag.enums;

/**
 * The action performed on an outline: create one or drop it.
 */
public enum OutlineOperationType {

    DROP, //drop outline

    CREATE //create outline

}

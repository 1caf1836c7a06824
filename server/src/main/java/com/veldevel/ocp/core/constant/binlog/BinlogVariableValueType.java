package com.veldevel.ocp.core.constant.binlog;

/**
 * Value type of a binlog instance variable.
 */
public enum BinlogVariableValueType {
    NUMBER,
    STRING
}

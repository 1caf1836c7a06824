package com.veldevel.ocp.core.constant.logservice;

/**
 * Why a log service flow runs; put in the task context as its name.
 */
public enum LogServiceOperateMode {
    CREATE,
    ADD_ZONE
}

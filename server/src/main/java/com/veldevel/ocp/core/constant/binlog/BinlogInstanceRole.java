package com.veldevel.ocp.core.constant.binlog;

/**
 * Role of a binlog instance within its tenant binlog service.
 */
public enum BinlogInstanceRole {
    MASTER,
    SLAVE
}

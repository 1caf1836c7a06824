package com.veldevel.ocp.bootstrap.core;

/**
 * What the bootstrap does to a database: INSTALL when none of its definitions was applied yet, UPGRADE when
 * some are new or changed, SKIP when all are applied as they stand.
 */
public enum Action {
    INSTALL,
    UPGRADE,
    SKIP
}

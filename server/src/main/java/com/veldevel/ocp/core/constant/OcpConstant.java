package com.veldevel.ocp.core.constant;

/**
 * Platform-wide constants.
 */
public final class OcpConstant {

    /** The VPC every host and cluster belongs to when none is given (a boxed Long: callers call equals on it). */
    public static final Long SYSTEM_VPC_ID = 0L;

    /** Bounds of the number of binlog instances of one tenant. */
    public static final int TENANT_BINLOG_REPLICA_MIN_COUNT = 1;
    public static final int TENANT_BINLOG_REPLICA_MAX_COUNT = 3;

    private OcpConstant() {}
}

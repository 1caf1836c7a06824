package com.veldevel.ocp.binlog.internal;

/**
 * Constant class used to describe alarm type key when binlog operations failed.
 */
public class BinlogOperationAlarm {

    /**
     * Alarm type key for binlog cluster expansion failed.
     */
    public static final String BINLOG_CLUSTER_EXPANSION_FAIL = "binlog_cluster_expansion_fail";

    /**
     * Alarm type key for binlog cluster reduction failed.
     */
    public static final String BINLOG_CLUSTER_REDUCTION_FAIL = "binlog_cluster_reduction_fail";

}

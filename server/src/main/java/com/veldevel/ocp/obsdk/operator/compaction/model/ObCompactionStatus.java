package com.veldevel.ocp.obsdk.operator.compaction.model;

/**
 * Compaction state of a zone or cluster as the cluster reports it (IDLE, COMPACTING, …).
 */
public enum ObCompactionStatus {
    IDLE, COMPACTING, CHECKSUM, VERIFYING, TIMEOUT, ERROR, UNKNOWN;

    public static ObCompactionStatus fromValue(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        for (ObCompactionStatus s : values()) {
            if (s.name().equalsIgnoreCase(value.trim())) {
                return s;
            }
        }
        return UNKNOWN;
    }
}

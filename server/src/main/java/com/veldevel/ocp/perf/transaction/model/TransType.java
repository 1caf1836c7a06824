/*
 * Maps transaction kinds to an integer code and a lowercase label, and converts back from either
 * form. from turns a stored integer into a constant and fromStr turns a label into one; both fall
 * back to UNKNOWN_TRANSACTION rather than failing.
 */
package com.veldevel.ocp.perf.transaction.model;

import io.swagger.v3.oas.annotations.media.Schema;

public enum TransType {
    @Schema(description = "xa事务") XA_TRANSACTION(3, "xa"),
    @Schema(description = "分布式事务(不包含XA事务）") DIST_TRANSACTION(2, "distribute"),
    @Schema(description = "普通事务，单机事务，也就是非分布式事务") NORMAL_TRANSACTION(1, "normal"),
    @Schema(description = "unknown") UNKNOWN_TRANSACTION(-1, "unknown"),;
    private final Integer value;

    private final String str;

    TransType(Integer value, String str) {
        this.value = value;
        this.str = str;
    }

    public Integer get() {
        return value;
    }

    @Override
    public String toString() {
        return this.str;
    }

    public static TransType from(Integer value) {
        // The switch unboxes value, so a null argument throws NullPointerException; codes 0 and 1
        // both give NORMAL_TRANSACTION, and -1 or any unlisted code gives UNKNOWN_TRANSACTION, so
        // from(t.get()) returns t for every constant.
        switch (value) {
            case 0:
                return NORMAL_TRANSACTION;
            case 1:
                return NORMAL_TRANSACTION;
            case 2:
                return DIST_TRANSACTION;
            case 3:
                return XA_TRANSACTION;
            default:
                return UNKNOWN_TRANSACTION;
        }
    }

    public static TransType fromStr(String value) {
        // Matching ignores case, so "XA" also gives XA_TRANSACTION; null matches nothing and gives
        // UNKNOWN_TRANSACTION, and since the labels equal toString, fromStr(t.toString()) returns
        // t.
        if ("xa".equalsIgnoreCase(value)) {
            return XA_TRANSACTION;
        } else if ("distribute".equalsIgnoreCase(value)) {
            return DIST_TRANSACTION;
        } else if ("normal".equalsIgnoreCase(value)) {
            return NORMAL_TRANSACTION;
        } else {
            return UNKNOWN_TRANSACTION;
        }
    }
}

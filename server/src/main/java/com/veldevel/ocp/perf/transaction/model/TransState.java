/*
 * Converts transaction states between integer codes, lowercase names and enum constants: from and
 * fromStr parse incoming values, while get and toString yield them back, so each constant
 * round-trips through either form.
 */
package com.veldevel.ocp.perf.transaction.model;

import io.swagger.v3.oas.annotations.media.Schema;

public enum TransState {
    /**
     * The Schema descriptions label each constant in generated OpenAPI documentation.
     */
    @Schema(description = "悬挂事务 ：处于已经提交的状态") PENDING_TRANSACTION(3, "pending"),
    @Schema(description = "长事务，处于未提交状态") LONG_TRANSACTION(2, "long"),
    @Schema(description = "其他事务") OTHER_TRANSACTION(1, "other"),
    @Schema(description = "UNKNOWN事务") UNKNOWN_TRANSACTION(0, "unknown");

    private Integer value;

    private String str;

    TransState(Integer value, String str) {
        this.value = value;
        this.str = str;
    }

    @Override
    public String toString() {
        // Returns the lowercase name that fromStr matches, not the constant name such as
        // LONG_TRANSACTION.
        return this.str;
    }

    public Integer get() {
        return this.value;
    }

    /**
     * A null value throws NullPointerException on unboxing; negative values map to
     * UNKNOWN_TRANSACTION.
     */
    public static TransState from(Integer value) {
        // Codes above 3 are treated as pending, e.g. 5 gives PENDING_TRANSACTION.
        if (value > 3) {
            return PENDING_TRANSACTION;
        }
        // Remaining values are at most 3, so only 3, 2 and 1 need explicit cases.
        switch (value) {
            case 3:
                return PENDING_TRANSACTION;
            case 2:
                return LONG_TRANSACTION;
            case 1:
                return OTHER_TRANSACTION;
            default:
                return UNKNOWN_TRANSACTION;
        }
    }

    /**
     * Case-insensitive; null gives UNKNOWN_TRANSACTION.
     */
    public static TransState fromStr(String value) {
        if ("long".equalsIgnoreCase(value)) {
            return LONG_TRANSACTION;
        } else if ("pending".equalsIgnoreCase(value)) {
            return PENDING_TRANSACTION;
        } else if ("other".equalsIgnoreCase(value)) {
            return OTHER_TRANSACTION;
        } else {
            // Unrecognized names fall back here instead of throwing, so callers never receive
            // null.
            return UNKNOWN_TRANSACTION;
        }
    }
}

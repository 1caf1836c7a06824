/*
 * States of a system checker run, serialized to JSON as their value strings, which equal the
 * constant names. getByOperation picks a state from an OperationType and a
 * SystemCheckerStatusCategory, e.g. REPAIR with RISKY gives REPAIRED_AND_RISKY.
 */
package com.veldevel.ocp.compute.checker.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

public enum SystemCheckerStatus {

    UNINITIALIZED("UNINITIALIZED"),

    CHECK_PASSED("CHECK_PASSED"),

    REPAIR_PASSED("REPAIR_PASSED"),

    CHECK_REPAIR_PASSED("CHECK_REPAIR_PASSED"),

    CHECKED_AND_RISKY("CHECKED_AND_RISKY"),

    /**
     * Like UNINITIALIZED and IGNORED, this is never returned by getByOperation, which maps only to
     * the in-progress, risky, passed and failed variant of each operation.
     */
    CHECKED_AND_RISKY_AND_WAIT_REPAIR("CHECKED_AND_RISKY_AND_WAIT_REPAIR"),

    REPAIRED_AND_RISKY("REPAIRED_AND_RISKY"),

    CHECK_REPAIRED_AND_RISKY("CHECK_REPAIRED_AND_RISKY"),

    CHECK_FAILED("CHECK_FAILED"),

    REPAIR_FAILED("REPAIR_FAILED"),

    CHECK_REPAIR_FAILED("CHECK_REPAIR_FAILED"),

    CHECKING("CHECKING"),

    REPAIRING("REPAIRING"),

    CHECK_REPAIRING("CHECK_REPAIRING"),

    IGNORED("IGNORED"),

    UNKNOWN("UNKNOWN");

    SystemCheckerStatus(String value) {
        this.value = value;
    }

    @Getter
    private String value;

    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }

    /**
     * The value must match exactly, including case; unknown or null text yields null rather than
     * UNKNOWN.
     */
    @JsonCreator
    public static SystemCheckerStatus fromValue(String text) {
        for (SystemCheckerStatus b : SystemCheckerStatus.values()) {
            if (b.toString().equals(text)) {
                return b;
            }
        }
        return null;
    }

    /**
     * The outer switch picks the operation and the inner one the category. Every category is
     * listed for CHECK, REPAIR and CHECK_AND_REPAIR, so their inner defaults are not reached when
     * the category is non-null. A null opType or category throws NullPointerException.
     */
    public static SystemCheckerStatus getByOperation(OperationType opType, SystemCheckerStatusCategory category) {
        switch (opType) {
            case CHECK:
                switch (category) {
                    case ING:
                        return CHECKING;
                    case RISKY:
                        return CHECKED_AND_RISKY;
                    case PASSED:
                        return CHECK_PASSED;
                    case FAILED:
                        return CHECK_FAILED;
                    default: break;
                }
            case REPAIR:
                switch (category) {
                    case ING:
                        return REPAIRING;
                    case RISKY:
                        return REPAIRED_AND_RISKY;
                    case PASSED:
                        return REPAIR_PASSED;
                    case FAILED:
                        return REPAIR_FAILED;
                    default: break;
                }
            case CHECK_AND_REPAIR:
                switch (category) {
                    case ING:
                        return CHECK_REPAIRING;
                    case RISKY:
                        return CHECK_REPAIRED_AND_RISKY;
                    case PASSED:
                        return CHECK_REPAIR_PASSED;
                    case FAILED:
                        return CHECK_REPAIR_FAILED;
                    default: break;
                }
            // IGNORE lands here and yields UNKNOWN.
            default:
                break;
        }
        return UNKNOWN;
    }

}

/*
 * Lists the kinds of operation a system checker run can perform.
 */
package com.veldevel.ocp.compute.checker.enums;

import lombok.Getter;

public enum OperationType {

    CHECK("CHECK"),

    REPAIR("REPAIR"),

    CHECK_AND_REPAIR("CHECK_AND_REPAIR"),

    IGNORE("IGNORE");

    @Getter
    private String value;

    OperationType(String value) {
        this.value = value;
    }

    /**
     * Matches the constant name exactly and case-sensitively, and returns null for unknown or null
     * text.
     */
    public static OperationType fromValue(String text) {
        for (OperationType b : OperationType.values()) {
            if (b.toString().equals(text)) {
                return b;
            }
        }
        return null;
    }
}

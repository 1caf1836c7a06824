/*
 * Coarse outcome buckets that SystemCheckerStatus.getByOperation pairs with an OperationType to
 * pick a detailed status.
 */
package com.veldevel.ocp.compute.checker.enums;

import lombok.Getter;

public enum SystemCheckerStatusCategory {

    ING("ING"),

    PASSED("PASSED"),

    RISKY("RISKY"),

    FAILED("FAILED");

    SystemCheckerStatusCategory(String value) {
        this.value = value;
    }

    @Getter
    private final String value;

}

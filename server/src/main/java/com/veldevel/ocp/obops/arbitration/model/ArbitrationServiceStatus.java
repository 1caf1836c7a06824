/*
 * Fixed set of arbitration service states, with a lookup from stored strings.
 */
package com.veldevel.ocp.obops.arbitration.model;

/**
 * State of an arbitration service, shown by its value.
 */
public enum ArbitrationServiceStatus {
    /**
     * Each value string equals its constant's name.
     */
    CREATING("CREATING"), RUNNING("RUNNING"), UNAVAILABLE("UNAVAILABLE"), DELETING("DELETING"), UPGRADING("UPGRADING");

    private final String value;

    ArbitrationServiceStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case. Any unknown value, including null, yields UNAVAILABLE rather than an
     * exception.
     */
    public static ArbitrationServiceStatus fromValue(String value) {
        for (ArbitrationServiceStatus s : values()) {
            if (s.value.equalsIgnoreCase(value)) {
                return s;
            }
        }
        return UNAVAILABLE;
    }
}

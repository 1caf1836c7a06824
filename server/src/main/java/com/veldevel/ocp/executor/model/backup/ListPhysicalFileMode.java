/*
 * Defines two listing modes, each carrying a fixed string form that getValue returns, such as ALL
 * giving "all".
 */
package com.veldevel.ocp.executor.model.backup;

public enum ListPhysicalFileMode {
    ONLY_DIRECT("only-direct"),
    ALL("all");

    private String value;

    ListPhysicalFileMode(String mode) {
        this.value = mode;
    }

    public String getValue() {
        return this.value;
    }
}

/*
 * Contract for one snapshot item: a name, a step that fills the context's snapshot, and failure
 * text.
 */
package com.veldevel.ocp.perf.sql.diag.internal.operator;

import com.veldevel.ocp.perf.sql.diag.internal.GenerateSnapshotContext;

public interface SnapshotItemOperator {
    String name();

    void generateSnapshot(GenerateSnapshotContext context);

    /**
     * Implementations that do not override this report an empty string.
     */
    default String failInfo() {
        return "";
    }
}

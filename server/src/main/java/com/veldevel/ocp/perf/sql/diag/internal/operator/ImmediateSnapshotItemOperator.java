/*
 * Marker subtype of SnapshotItemOperator that adds no methods of its own.
 */
package com.veldevel.ocp.perf.sql.diag.internal.operator;

public interface ImmediateSnapshotItemOperator extends SnapshotItemOperator {
}

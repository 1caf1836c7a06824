/*
 * Marker subtype of SnapshotItemOperator that adds no methods; SqlAuditStatOperator implements it.
 */
package com.veldevel.ocp.perf.sql.diag.internal.operator;

public interface DeferredSnapshotItemOperator extends SnapshotItemOperator {
}

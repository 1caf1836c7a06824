/*
 * Pairs a transaction hash with its affected-row count as a Lombok data object with builder and
 * constructors.
 */
package com.veldevel.ocp.perf.transaction.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditSummaryGroupByTransEntity {
    private  String transHash;
    private  Long  affectedRows;
}

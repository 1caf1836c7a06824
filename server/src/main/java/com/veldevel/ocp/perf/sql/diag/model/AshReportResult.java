/*
 * Pairs a cluster id and a tenant id with an HTML string; Lombok supplies accessors, a builder and
 * both constructors.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AshReportResult {
    private Long clusterId;
    private Long tenantId;
    private String reportHtml;
}

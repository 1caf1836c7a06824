/*
 * For one tenant, two ranges of SCN values, each held as a start and latest value: one labelled
 * palf and one labelled archive.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantClogAvailablePosition {

    private Long obTenantId;
    private Long palfAvailableStartScn;
    private Long palfAvailableLatestScn;
    private Long archiveAvailableStartScn;
    private Long archiveAvailableLatestScn;
}

/*
 * Carries tenant targets, each a single tenant id; equality uses only the targets list.
 * ScheduleResourceParamHelper reduces the list to distinct non-null ids.
 */
package com.veldevel.ocp.service.schedule.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Tenants a schedule works on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class TenantScheduleResourceParam extends ScheduleResourceParam {

    private List<TenantResourceIdentifier> targets;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TenantResourceIdentifier {
        private Long tenantId;
    }
}

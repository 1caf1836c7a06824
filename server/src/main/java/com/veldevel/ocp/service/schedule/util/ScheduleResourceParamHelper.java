/*
 * Reduces a tenant schedule's targets to the tenant ids a task should act on, ignoring gaps and
 * repeats.
 */
package com.veldevel.ocp.service.schedule.util;

import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam.TenantResourceIdentifier;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ScheduleResourceParamHelper {

    /**
     * Distinct tenant ids of the targets, in target order; targets without a tenant are skipped.
     */
    public List<Long> collectTenantIds(TenantScheduleResourceParam param) {
        // A null param or a null target list gives an empty list, never null.
        if (param == null || param.getTargets() == null) {
            return Collections.emptyList();
        }
        // For example, targets with ids 3, null, 5, 3 give [3, 5]. distinct keeps each id's first
        // occurrence, so the order follows the targets.
        return param.getTargets().stream()
                .filter(Objects::nonNull)
                .map(TenantResourceIdentifier::getTenantId)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }
}

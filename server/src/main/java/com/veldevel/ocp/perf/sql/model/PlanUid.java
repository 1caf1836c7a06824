package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.perf.sql.entity.PlanEntity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A plan on one server is identified by its plan id and the time it was first loaded; toString is
 * the stored uid form "serverId-planId-firstLoadTime".
 */
@Data
@AllArgsConstructor(staticName = "of")
public class PlanUid {

    private Long obServerId;
    private Long planId;
    private Long firstLoadTime;

    public static PlanUid from(PlanEntity plan) {
        return of(plan.getObServerId(), plan.getPlanId(), plan.getFirstLoadTime());
    }

    @Override
    public String toString() {
        return obServerId + "-" + planId + "-" + firstLoadTime;
    }
}

package com.veldevel.ocp.perf.sql.tuning.model;

import com.veldevel.ocp.perf.sql.model.PlanStatDetail;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Advises binding the SQL to {@code plan}, which performed better than the current plan.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PlanBindingAdvice extends SqlAdvice {
    public PlanStatDetail curPlan;
    public PlanStatDetail plan;
}

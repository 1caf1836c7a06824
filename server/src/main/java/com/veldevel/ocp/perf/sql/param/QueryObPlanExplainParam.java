package com.veldevel.ocp.perf.sql.param;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Explain of one plan, identified by its uid (PlanUid or PlanUnionHashUid form), collected between
 * startTime and endTime (both optional).
 */
@Data
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
public class QueryObPlanExplainParam {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private String uid;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}

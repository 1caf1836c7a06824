/*
 * Caller-facing plan operations: creating plans directly or from an event, starting analysis,
 * confirming, retrying and querying plans, and managing plan configs.
 */
package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.Params;

import java.util.List;
import java.util.Map;

public interface ContingencyService {

    Plan createPlan(String planName, Params params, String sourceType, String sourceId, Map<String, String> customParams);

    void startAnalyze(Plan plan);

    Plan getPlanById(long planId);

    List<Plan> getPlanBySource(String sourceType, String sourceId);

    void confirmPlan(Plan plan);

    void retryPlan(Plan plan);

    /**
     * Returns a list, so one event may give several plans or none.
     */
    List<Plan> createPlansByEvent(String eventName, String level, String targetParamName,
            Map<String, String> labels);

    /**
     * Lets a caller check for a matching plan without creating one.
     */
    boolean eventHasContingencyPlan(String eventName, String level, Map<String, String> labels);

    void setPlanConfigEnabled(long id, boolean enabled);

    PlanConfig savePlanConfig(PlanConfig planConfig);

    void deletePlanConfig(long planConfigId);

    List<PlanConfig> allPlanConfigs();

}

/*
 * Lower-level contingency operations: creating plans and operations, updating plan and execution
 * status, saving operation results, loading plans, records and event bindings, and managing plan
 * configs.
 */
package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.selfcure.common.OperationResult;
import com.veldevel.ocp.selfcure.common.Params;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface ContingencyInternalService {

    Plan newPlan(PlanDefinition definition, Params params, String sourceType, String sourceId,
            Map<String, String> customParams);

    Operation<?> newOperation(long planId, String name);

    /**
     * Empty when no earlier plan matches; targetParamName names the plan parameter whose value is
     * compared with targetValue.
     */
    Optional<Plan> findLastPlanOfTarget(PlanDefinition planDefinition, String targetParamName, String targetValue);

    void updatePlanStatus(Plan plan, Plan.Status status);

    void updatePlanAnalyzeResult(Plan plan, Params analyzeResult);

    PlanDefinition loadPlanDefinition(String planName);

    void updateOperationForRunning(Operation<?> operation, Params operationParams);

    /**
     * The returned execution is the handle that updatePlanExecutionStatus and saveOperationResult
     * take, so it must exist before results are recorded.
     */
    PlanExecution createPlanExecution(Plan plan, String submitter);

    void updatePlanExecutionStatus(PlanExecution planExecution, boolean status);

    <T> void saveOperationResult(PlanExecution planExecution, Operation<T> operation, OperationResult<T> result);

    ExecutionRecord loadExecutionRecord(long executionRecordId);

    Plan loadPlan(long planId);

    List<Plan> loadPlanBySource(String source, String sourceId);

    void markExpired();

    Operation<?> loadOperation(long operationId);

    void fillLastPlanOperationResults(Plan plan);

    /**
     * Empty when no binding exists for that event, level and plan name.
     */
    Optional<EventPlanBinding> loadEventPlanBinding(String eventName, String level, String planName);

    List<EventPlanBinding> allEventPlanBindings();

    List<ContingencyConfig> loadContingencyConfigByEventName(String eventName);

    Optional<PlanConfig> getPlanConfigById(long planConfigId);

    PlanConfig savePlanConfig(PlanConfig planConfig);

    void deletePlanConfig(long planConfigId);

    List<PlanConfig> allPlanConfigs();
}

/*
 * Declares large-model management: reading the current system models, listing, creating,
 * connection-checking and deleting models, updating a provider, and choosing the system models.
 */
package com.veldevel.ocp.ai;

import com.veldevel.ocp.ai.model.LargeModel;
import com.veldevel.ocp.ai.model.SystemModelInfo;
import com.veldevel.ocp.ai.model.param.CheckModelConnectParam;
import com.veldevel.ocp.ai.model.param.CreateLargeModelParam;
import com.veldevel.ocp.ai.model.param.ModifyLargeModelProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.ai.model.param.SetSystemModelParam;
import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

public interface AiAssistantModelService {

    SystemModelInfo getSystemModels();

    List<LargeModel> listLargeModels(QueryLargeModelParam param);

    /**
     * Creation returns a list, so one request may yield several model records.
     */
    List<LargeModel> createLargeModel(CreateLargeModelParam param);

    CommonCheckResult checkModelConnect(CheckModelConnectParam param);

    void deleteLargeModel(Long modelId);

    void modifyLargeModelProvider(Long providerId, ModifyLargeModelProviderParam param);

    /**
     * Setting system models returns a TaskInstance, so callers get a task handle to follow instead
     * of a plain result.
     */
    TaskInstance setSystemModels(SetSystemModelParam param);

}

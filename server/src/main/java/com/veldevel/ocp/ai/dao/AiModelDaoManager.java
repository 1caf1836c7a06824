/*
 * Declares persistence access for large models and their providers: listing and filtering models,
 * system-model status changes, lookups by id, deletions, and provider lookup or creation by API
 * key and base URL.
 */
package com.veldevel.ocp.ai.dao;

import com.veldevel.ocp.ai.model.param.CreateProviderParam;
import com.veldevel.ocp.ai.model.param.QueryLargeModelParam;
import com.veldevel.ocp.core.constant.ai.ModelType;
import com.veldevel.ocp.core.constant.ai.SystemModelStatus;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelEntity;
import com.veldevel.ocp.core.metadb.repo.aiassistant.entity.LargeModelProviderEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface AiModelDaoManager {

    List<LargeModelEntity> listLargeModels(QueryLargeModelParam param);

    List<LargeModelEntity> findAllByTypeAndSystemModel(ModelType type, SystemModelStatus systemModel);

    LargeModelEntity findSystemModel(ModelType type);

    List<LargeModelEntity> findAllBySystemModel(SystemModelStatus status);

    List<LargeModelEntity> saveAllAndFlush(List<LargeModelEntity> models);

    /**
     * saveAndFlush is overloaded for models and providers; the argument's static type picks the
     * method.
     */
    LargeModelEntity saveAndFlush(LargeModelEntity model);

    /**
     * Two lookups by the same id; their implementations decide how a missing model is handled.
     */
    LargeModelEntity nullSafeGetModelById(Long targetId);

    LargeModelEntity tryGetModelById(Long targetId);

    List<LargeModelEntity> findAllByProviderId(Long providerId);

    void deleteModelById(Long modelId);

    void deleteModelsById(List<Long> ids);

    void updateSystemModelStatus(Long modelId, SystemModelStatus status);

    /**
     * Returns Optional, so an absent provider is an empty result, not null.
     */
    Optional<LargeModelProviderEntity> findProviderByApiKeyAndBaseUrl(String apiKey, String baseUrl);

    LargeModelProviderEntity saveAndFlush(LargeModelProviderEntity provider);

    LargeModelProviderEntity nullSafeGetProviderById(Long providerId);

    void deleteProviderById(Long providerId);

    LargeModelProviderEntity getOrCreateModelProvider(CreateProviderParam providerParam);

    /**
     * Takes a collection of names together with the provider id.
     */
    void deleteModelByProviderId(Long providerId, Collection<String> names);

    List<LargeModelEntity> listModelsByIdList(Collection<Long> modelIds);

}

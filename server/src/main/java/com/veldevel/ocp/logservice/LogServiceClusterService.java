/*
 * Declares the operations for managing log service clusters: paged listing and single lookup,
 * lifecycle changes (create, delete, start, stop, restart), access-key rotation with a separate
 * pre-check, reading and updating per-cluster parameters, and create, read, update and delete of
 * parameter templates. The pre-check takes the same inputs as rotateAk but returns a
 * CommonCheckResult rather than submitting a task.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.common.CommonCheckResult;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.logservice.model.LogServiceCluster;
import com.veldevel.ocp.logservice.model.LogServiceClusterParameter;
import com.veldevel.ocp.logservice.model.LogServiceParameterInfo;
import com.veldevel.ocp.logservice.model.LogServiceParameterTemplate;
import com.veldevel.ocp.logservice.param.CreateLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.DeleteLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.ListLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.LogServiceParameterParam;
import com.veldevel.ocp.logservice.param.LogServiceParameterTemplateParam;
import com.veldevel.ocp.logservice.param.RestartLogServiceClusterParam;
import com.veldevel.ocp.logservice.param.RotateLogServiceAkParam;

import java.util.List;

import javax.annotation.Nullable;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Lifecycle operations return a TaskInstance for the submitted work. Queries and
 * parameter-template calls return their results directly.
 */
public interface LogServiceClusterService {
    Page<LogServiceCluster> listClusters(ListLogServiceClusterParam param, Pageable pageable);

    /**
     * Takes the same filter and paging inputs as listClusters and returns pages of the same
     * LogServiceCluster type.
     */
    Page<LogServiceCluster> listClustersView(ListLogServiceClusterParam param, Pageable pageable);

    LogServiceCluster getCluster(Long clusterId);

    /**
     * The result is the submitted task, not the new cluster, so callers that need the cluster
     * record must fetch it through getCluster or a listing call.
     */
    TaskInstance createCluster(CreateLogServiceClusterParam param);

    /**
     * The cluster is chosen by clusterId, while param carries the delete request's further inputs.
     */
    TaskInstance deleteCluster(Long clusterId, DeleteLogServiceClusterParam param);

    TaskInstance startCluster(Long clusterId);

    TaskInstance stopCluster(Long clusterId);

    TaskInstance restartCluster(Long clusterId, RestartLogServiceClusterParam param);

    CommonCheckResult rotateAkPreCheck(Long clusterId, RotateLogServiceAkParam param);

    /**
     * Variant of rotateAkPreCheck that takes the credential id directly instead of a request
     * param.
     */
    CommonCheckResult rotateAkPreCheck0(Long clusterId, Long credentialId);

    TaskInstance rotateAk(Long clusterId, RotateLogServiceAkParam param);

    /**
     * clusterVersion may be null, as the annotation allows.
     */
    List<LogServiceParameterInfo> listParameterMeta(@Nullable String clusterVersion);

    List<LogServiceClusterParameter> listClusterParameters(Long clusterId);

    /**
     * Returns a single LogServiceClusterParameter for the one parameter update carried in param.
     */
    LogServiceClusterParameter updateClusterParameter(Long clusterId, LogServiceParameterParam param);

    /**
     * Results are filtered by nameLike and paged by the given Pageable.
     */
    Page<LogServiceParameterTemplate> listParameterTemplates(String nameLike, Pageable pageable);

    LogServiceParameterTemplate getParameterTemplate(Long templateId);

    LogServiceParameterTemplate createParameterTemplate(LogServiceParameterTemplateParam param);

    LogServiceParameterTemplate updateParameterTemplate(Long templateId, LogServiceParameterTemplateParam param);

    void deleteParameterTemplate(Long templateId);
}

/*
 * Records the outcome of rotating a log service cluster's access key in the metadata. The cluster
 * is pointed at the new credential id from the context and set to RUNNING, and any OB clusters
 * listed in the context are also set to RUNNING. The writes happen in that order through DAO
 * managers with no rollback, so a failure part way leaves the earlier writes in place.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class UpdateMetaWhenRotateLogserviceAkTask implements Subtask {

    @Override
    public String getName() {
        return "Update meta when rotate logservice ak";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long newCredentialId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_NEW_CREDENTIAL_ID);
        Long logserviceClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceDaoManager logServiceDaoManager = Beans.logServiceDaoManager();

        // The credential is switched before the status, so once the cluster reads RUNNING it
        // already references the new credential.
        logServiceDaoManager.updateLogServiceClusterCredentialId(logserviceClusterId, newCredentialId);
        log.info("Update logservice cluster {} credential id to {}.", logserviceClusterId, newCredentialId);

        logServiceDaoManager.updateLogServiceClusterStatus(logserviceClusterId, LogServiceClusterStatus.RUNNING);
        log.info("Update logservice cluster {} status to RUNNING.", logserviceClusterId);

        // Only the list key is read here. When that key is absent or empty, the OB cluster update
        // is skipped and the task still returns normally.
        List<Long> associatedObClusterIds = ContextUtils.getContextLongList(ctx, ContextKey.OB_CLUSTER_IDS);
        if (CollectionUtils.isNotEmpty(associatedObClusterIds)) {
            Beans.clusterDaoManager().batchUpdateClusterStatus(associatedObClusterIds, ObClusterStatus.RUNNING);
            log.info("Update ob cluster {} status to RUNNING.", associatedObClusterIds);
        }

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

}

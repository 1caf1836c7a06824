/*
 * Shared base for steps that move a log service cluster through a status change. Subclasses supply
 * three statuses. run writes the work status to the stored cluster at once and puts the target
 * status's string value into the context. rollback writes the former status back. Both methods
 * read the cluster id from LOG_SERVICE_CLUSTER_ID.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class PrepareLogServiceClusterStatusTask implements Subtask {

    /**
     * The status rollback restores; it is fixed by each subclass, not read from the stored cluster
     * before run changes it.
     */
    abstract LogServiceClusterStatus getFormerStatus();

    /**
     * Status written to the cluster as soon as run starts.
     */
    abstract LogServiceClusterStatus getWorkStatus();

    /**
     * Status whose string value run leaves in the context under TARGET_LOG_SERVICE_CLUSTER_STATUS.
     */
    abstract LogServiceClusterStatus getTargetStatus();

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        LogServiceDaoManager daoManager = Beans.logServiceDaoManager();
        // The loaded cluster is used here only for its name in the log; the status update below
        // goes by id.
        LogServiceClusterEntity cluster = daoManager.nullSafeGet(clusterId);
        log.info("Log service clusterId={}, clusterName={}", clusterId, cluster.getName());
        LogServiceClusterStatus workStatus = getWorkStatus();
        log.info("Work status is {}", workStatus);
        daoManager.updateLogServiceClusterStatus(clusterId, workStatus);
        LogServiceClusterStatus targetStatus = getTargetStatus();
        log.info("Target status is {}", targetStatus);
        // Stored as its string value for the status update steps at the end of the flow.
        c.put(ContextKey.TARGET_LOG_SERVICE_CLUSTER_STATUS, targetStatus.getValue());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.LOG_SERVICE_CLUSTER_ID);
        log.info("Begin to rollback log service cluster status");
        // The context holds the target status written by run, so the subclass's former status is
        // the one restored.
        LogServiceClusterStatus formerStatus = getFormerStatus();
        log.info("Former status is {}", formerStatus);
        // Rollback neither reads nor clears the target status that run put into the context.
        Beans.logServiceDaoManager().updateLogServiceClusterStatus(clusterId, formerStatus);
        log.info("Rollback finished");
        return c;
    }
}

/*
 * Status step for deleting a log service cluster. run sets the cluster to DELETING and records
 * DELETING as the target status in the context. rollback puts the cluster back to RUNNING through
 * the base class.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareDeleteLogServiceClusterTask extends PrepareLogServiceClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare delete log service cluster";
    }

    @Override
    LogServiceClusterStatus getFormerStatus() {
        return LogServiceClusterStatus.RUNNING;
    }

    @Override
    LogServiceClusterStatus getWorkStatus() {
        return LogServiceClusterStatus.DELETING;
    }

    @Override
    LogServiceClusterStatus getTargetStatus() {
        // The target equals the work status, so the status recorded for the end of the flow stays
        // DELETING rather than returning to RUNNING.
        return LogServiceClusterStatus.DELETING;
    }

    /**
     * Delegates to the base rollback, which restores RUNNING.
     */
    @Override
    public Context rollback(Context c) {
        super.rollback(c);
        return c;
    }
}

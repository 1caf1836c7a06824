/*
 * Status step for general operations on a log service cluster. run sets the cluster to OPERATING
 * and records RUNNING as the target. rollback also restores RUNNING, so both the recorded target
 * and the rollback status are RUNNING.
 */
package com.veldevel.ocp.logservice.task;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareOperateLogServiceClusterTask extends PrepareLogServiceClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare operate log service cluster";
    }

    @Override
    LogServiceClusterStatus getFormerStatus() {
        return LogServiceClusterStatus.RUNNING;
    }

    @Override
    LogServiceClusterStatus getWorkStatus() {
        return LogServiceClusterStatus.OPERATING;
    }

    @Override
    LogServiceClusterStatus getTargetStatus() {
        return LogServiceClusterStatus.RUNNING;
    }

}

/*
 * Force-kills binlog instance processes on one host, but only for the instance names recorded in
 * the task context. It lists the host's processes found by a fixed process name and keeps each
 * recorded name that appears in a process's start command. Each kept name is then passed as a
 * keyword to a forced stop. Failures are collected instead of thrown at once, so every name gets
 * its attempt before a single error reports all failed names. Rollback does nothing.
 */
package com.veldevel.ocp.binlog.internal.task;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.process.ProcessInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

@Slf4j
public class StopBinlogInstanceProcessTask implements Subtask {

    private static final String BINLOG_INSTANCE_PROCESS_NAME = "binlog_instance";

    @Override
    public String getName() {
        return "Stop binlog instance process";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        List<String> allInstanceName = ContextUtils
                .getContextList(ctx, ContextKey.BINLOG_INSTANCE_NAMES);

        // A missing or empty name list ends the task with the context unchanged, before any host
        // lookup is made.
        if (CollectionUtils.isEmpty(allInstanceName)) {
            log.info("Do not have instance names in context, maybe the binlog "
                    + "cluster do not have any instances, or "
                    + "subtask [Record binlog instance name] failed to record it.");
            return ctx;
        }

        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        List<ProcessInfo> binlogInstanceProcessesOnHost =
                hostOperationService.findProcessesOnHost(hostId, BINLOG_INSTANCE_PROCESS_NAME);
        List<String> instanceNameToBeKilled = new ArrayList<>();
        for (ProcessInfo process : binlogInstanceProcessesOnHost) {
            String startCommand = process.getStartCommand();
            // Matching is a case-insensitive substring test, and the inner break means each
            // process adds at most the first matching name in list order. A name can still be
            // added once for every process whose command contains it.
            for (String instanceName : allInstanceName) {
                if (StringUtils.containsIgnoreCase(startCommand, instanceName)) {
                    instanceNameToBeKilled.add(instanceName);
                    break;
                }
            }
        }
        log.info("Binlog Instances:{} will be killed on host:{}", instanceNameToBeKilled, hostId);
        List<String> failedInstanceNames = new ArrayList<>();
        for (String instanceName : instanceNameToBeKilled) {
            try {
                // The instance name itself is the keyword for the forced stop.
                hostOperationService.forceStopProcessByKeyword(hostId, instanceName);
            } catch (Exception ex) {
                failedInstanceNames.add(instanceName);
                log.warn("Failed to kill binlog instance process: {}.", instanceName);
            }
        }
        // Passes only when no stop failed; otherwise it raises BINLOG_INSTANCE_KILL_PROCESS_FAILED
        // with the failed names as its argument.
        ExceptionUtils.unExpected(CollectionUtils.isEmpty(failedInstanceNames),
                ErrorCodes.BINLOG_INSTANCE_KILL_PROCESS_FAILED, failedInstanceNames);
        log.info("Kill binlog instance processes on host={} done.", hostId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {

    }
}

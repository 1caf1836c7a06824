/*
 * Turns each asynchronous agent operation into a blocking call. Every public operation passes a
 * lambda to submitAndWait, which creates an executor for the host, submits the request, picks the
 * task token and hands it to waitForExecuteFinish. That method polls getTaskStatus every
 * DEFAULT_INTERVAL_SECONDS until the status reports finished or DEFAULT_TIMEOUT passes, so the
 * calling thread blocks for up to twenty minutes. Only bootstrapLogService reads the finished
 * status's result; the other operations discard it. The class keeps no mutable state, and MAPPER
 * is only configured once and then used for convertValue.
 */
package com.veldevel.ocp.service.task.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.LogServiceBootstrapResult;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceAddServerRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceAddZoneRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceBootstrapRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanInstallDirRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCleanStorageDirRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceDeleteServerRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceStartRequest;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceZoneNameRequest;
import com.veldevel.ocp.executor.model.ob.request.CleanBinlogFilesRequest;
import com.veldevel.ocp.executor.model.ob.request.DeployBinlogServerRequest;
import com.veldevel.ocp.executor.model.ob.request.StartBinlogServerRequest;
import com.veldevel.ocp.executor.model.ob.request.UpgradeBinlogServerRequest;
import com.veldevel.ocp.executor.model.task.AsyncTaskResult;
import com.veldevel.ocp.executor.model.task.TaskStatus;
import com.veldevel.ocp.executor.model.task.request.GetTaskStatusRequest;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs async agent tasks: submits the request (carrying its token) to the host's agent, then polls
 * the task status until it finishes. A failed or timed-out task throws.
 */
@Slf4j
public final class AgentAsyncTaskHelper {

    /**
     * Seconds slept between polls. With the twenty-minute timeout this gives roughly 20 * 60 / 2 =
     * 600 polls when each status call returns quickly.
     */
    private static final int DEFAULT_INTERVAL_SECONDS = 2;
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(20);
    /**
     * Ignoring unknown properties means extra fields in the agent's result JSON do not make
     * convertValue fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private AgentAsyncTaskHelper() {}

    /**
     * A random UUID is 36 characters including four hyphens. Removing the hyphens leaves a
     * 32-character lowercase hex token.
     */
    public static String generateToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The request's own token is used only as a fallback, for the case where the agent's answer
     * carries no token.
     */
    public static void deployBinlogServer(DeployBinlogServerRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.deployBinlogServer(request));
    }

    public static void upgradeBinlogServer(UpgradeBinlogServerRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.upgradeBinlogServer(request));
    }

    public static void startBinlogServer(StartBinlogServerRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.startBinlogServer(request));
    }

    public static void cleanAllBinlogFiles(CleanBinlogFilesRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.cleanAllBinlogFiles(request));
    }

    public static void cleanBinlogSpecifiedDir(CleanBinlogFilesRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.cleanBinlogSpecifiedDir(request));
    }

    public static LogServiceBootstrapResult bootstrapLogService(LogServiceBootstrapRequest request, Long hostId) {
        TaskStatus status = submitAndWait(hostId, request.getTaskToken(), executor -> executor.bootstrapLogService(request));
        // A missing result and a JSON null both return null to the caller, not an empty
        // LogServiceBootstrapResult.
        JsonNode result = status.getResult();
        return result == null || result.isNull() ? null : MAPPER.convertValue(result, LogServiceBootstrapResult.class);
    }

    public static void startLogService(LogServiceStartRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.startLogService(request));
    }

    public static void addLogServiceServer(LogServiceAddServerRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.addLogServiceServer(request));
    }

    public static void deleteLogServiceServer(LogServiceDeleteServerRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.deleteLogServiceServer(request));
    }

    public static void addLogServiceZone(LogServiceAddZoneRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.addLogServiceZone(request));
    }

    public static void deleteLogServiceZone(LogServiceZoneNameRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.deleteLogServiceZone(request));
    }

    public static void cleanLogServiceStorageDir(LogServiceCleanStorageDirRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.cleanLogServiceStorageDir(request));
    }

    public static void cleanLogServiceInstallDir(LogServiceCleanInstallDirRequest request, Long hostId) {
        submitAndWait(hostId, request.getTaskToken(), executor -> executor.cleanLogServiceInstallDir(request));
    }

    /**
     * Polls the task every intervalSeconds until it finishes; throws when it failed or when the
     * timeout passes first. Returns the finished status.
     */
    public static TaskStatus waitForExecuteFinish(AgentExecutor executor, String taskToken, int intervalSeconds,
            Duration timeout) {
        // The deadline is measured on the monotonic nanoTime clock, so changes to the wall clock
        // neither shorten nor lengthen the wait.
        long deadline = System.nanoTime() + timeout.toNanos();
        GetTaskStatusRequest request = GetTaskStatusRequest.builder().taskToken(taskToken).build();
        while (true) {
            // A null status counts as not finished, so polling continues until the deadline
            // instead of failing at once.
            TaskStatus status = executor.getTaskStatus(request);
            if (status != null && status.isFinished()) {
                // A finished but unsuccessful task throws straight away with the agent's error
                // text; the task is not retried.
                if (!status.isSuccess()) {
                    log.warn("agent task {} failed: {}", taskToken, status.getErr());
                    throw ErrorCodes.COMMON_UNEXPECTED.exception(
                            "agent task " + taskToken + " failed: " + status.getErr());
                }
                log.info("agent task {} finished", taskToken);
                return status;
            }
            // The deadline is checked only after a poll. Even a zero timeout therefore gets one
            // status request, and a task that finishes on the last poll still returns.
            if (System.nanoTime() > deadline) {
                throw ErrorCodes.COMMON_UNEXPECTED.exception(
                        "agent task " + taskToken + " not finished after " + timeout);
            }
            // The sleep follows the deadline check, so the final poll can happen up to one
            // interval after the deadline before the timeout is thrown.
            try {
                TimeUnit.SECONDS.sleep(intervalSeconds);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to the unchecked error, so code
                // further up the stack can still see the interruption.
                Thread.currentThread().interrupt();
                throw ErrorCodes.COMMON_UNEXPECTED.exception("interrupted waiting for agent task " + taskToken);
            }
        }
    }

    /**
     * The agent echoes the request's token; its answer names the task to wait for.
     */
    private static TaskStatus submitAndWait(Long hostId, String requestToken,
            Function<AgentExecutor, AsyncTaskResult> submit) {
        // One executor serves both the submission and the polling, so the status requests go to
        // the same host that received the task.
        AgentExecutor executor = BeanUtils.getBean(RemoteExecutorFactory.class).createAgentExecutor(hostId);
        AsyncTaskResult result = submit.apply(executor);
        // The agent's token is preferred. For example, if the agent returns a null result, polling
        // uses the request's own token instead.
        String token = result != null && result.getTaskToken() != null ? result.getTaskToken()
                : requestToken;
        log.info("submitted agent task {} to host {}", token, hostId);
        return waitForExecuteFinish(executor, token, DEFAULT_INTERVAL_SECONDS, DEFAULT_TIMEOUT);
    }
}

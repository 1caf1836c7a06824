/*
 * Starts the log service on the context's host with command-line arguments taken from the server
 * and its cluster, then checks that the process appears and stays up. run builds the request, tags
 * it with a fresh token and passes it to AgentAsyncTaskHelper.startLogService.
 * waitLogServiceProcessStarted then polls until a process named oblogservice exists, and
 * assertLogServiceProcessStable checks it several more times. rollback force-stops each process of
 * that name that the host's agent reports.
 */
package com.veldevel.ocp.logservice.task;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Predicates;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.LogServiceStartArguments;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceStartRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.logservice.param.LogServiceStartupParameters;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class StartLogServiceWithArgumentsTask implements Subtask {

    /**
     * The same name is used for the existence checks and for the process lookup in rollback.
     */
    private static final String LOG_SERVICE_PROCESS_NAME = "oblogservice";

    /**
     * Caps how many existence polls run before giving up. With checkIntervalSeconds it sets the
     * roughly 30 * 2 = 60 s start window.
     */
    private int maxStartWaitAttempts = 30;
    /**
     * Sets how many extra checks must all find the process alive after it first appears. At 2 s
     * apart, that is about 10 s by default.
     */
    private int stableCheckTimes = 5;
    /**
     * The interval is shared by the start polls and the stability checks.
     */
    private int checkIntervalSeconds = 2;

    @Override
    public String getName() {
        return "Start log service with arguments";
    }

    @Override
    public int getDefaultTimeout() {
        // 20 * 60 = 1200.
        return 20 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        // The cluster is reached through the server's zone. It provides the inner cluster id, log
        // disk path and startup parameters for the arguments.
        LogServiceClusterEntity cluster = server.getZone().getCluster();
        LogServiceStartRequest request = buildStartRequest(cluster, server);
        // A fresh token is generated for each run and attached to the start request.
        request.setTaskToken(AgentAsyncTaskHelper.generateToken());
        log.info("Begin to start log service, clusterId={}, innerClusterId={}, hostId={}, serverId={}",
                cluster.getId(), cluster.getInnerClusterId(), hostId, server.getId());
        AgentAsyncTaskHelper.startLogService(request, hostId);
        log.info("Started log service, verifying process is stable, clusterId={}, hostId={}, serverId={}",
                cluster.getId(), hostId, server.getId());

        // The order matters: stability checks assume the process has already been seen once.
        waitLogServiceProcessStarted(hostId, server.getIp());

        assertLogServiceProcessStable(hostId, server.getIp());
        return ctx;
    }

    @SneakyThrows
    private void waitLogServiceProcessStarted(Long hostId, String serverIp) {
        // Retries when processExists returns false or throws. It stops after maxStartWaitAttempts
        // attempts with a fixed wait of checkIntervalSeconds between them.
        Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
                .retryIfResult(Predicates.equalTo(false))
                .retryIfException()
                .withStopStrategy(StopStrategies.stopAfterAttempt(maxStartWaitAttempts))
                .withWaitStrategy(WaitStrategies.fixedWait(checkIntervalSeconds, TimeUnit.SECONDS))
                .build();
        try {
            retryer.call(() -> Beans.hostOperationService().processExists(hostId,
                    LOG_SERVICE_PROCESS_NAME));
        } catch (RetryException e) {
            // The reported seconds are attempts times interval (30 * 2 = 60 by default). This
            // ignores the time each check itself takes.
            log.warn("Log service process not started after {}s, hostId={}, serverIp={}",
                    maxStartWaitAttempts * checkIntervalSeconds, hostId, serverIp);
            ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_PROCESS_NOT_STARTED, serverIp);
        }
        log.info("Log service process started, hostId={}, serverIp={}", hostId, serverIp);
    }

    /**
     * Sleeps before each check, so the first check comes one interval after the process appeared.
     * A single check that finds the process missing fails with
     * LOG_SERVICE_PROCESS_EXITED_AFTER_START.
     */
    private void assertLogServiceProcessStable(Long hostId, String serverIp) {
        for (int i = 1; i <= stableCheckTimes; i++) {
            try {
                TimeUnit.SECONDS.sleep(checkIntervalSeconds);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting to an unchecked exception, so code
                // higher up can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new RuntimeException(
                        String.format("Interrupted while waiting log service process to stabilize, "
                                + "hostId=%d, serverIp=%s", hostId, serverIp));
            }
            boolean alive = Beans.hostOperationService().processExists(hostId, LOG_SERVICE_PROCESS_NAME);
            if (!alive) {
                log.warn("Log service process exited (check {}/{}), hostId={}, serverIp={}",
                        i, stableCheckTimes, hostId, serverIp);
                ExceptionUtils.throwException(ErrorCodes.LOG_SERVICE_PROCESS_EXITED_AFTER_START, serverIp);
            }
            log.info("Log service process is alive (check {}/{}), hostId={}, serverIp={}",
                    i, stableCheckTimes, hostId, serverIp);
        }
    }

    /**
     * Finds processes by name without collecting ports and force-stops each one by pid. A null
     * result or null list means nothing is stopped and rollback succeeds.
     */
    @Override
    public Context rollback(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        LogServiceServerEntity server = Beans.logServiceDaoManager().nullSafeGetServerByHostId(hostId);
        LogServiceClusterEntity cluster = server.getZone().getCluster();
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);

        log.info("Begin to rollback start log service, clusterId={}, innerClusterId={}, hostId={}, serverId={}",
                cluster.getId(), cluster.getInnerClusterId(), hostId, server.getId());
        GetProcessInfoRequest request = GetProcessInfoRequest.builder()
                .processName(LOG_SERVICE_PROCESS_NAME)
                .skipPorts(true)
                .build();
        GetProcessInfoResult result = agentExecutor.getProcessInfoByName(request);
        List<ProcessInfo> processInfoList = result == null ? Collections.emptyList() : result.getProcessInfoList();
        for (ProcessInfo processInfo : CollectionUtils.emptyIfNull(processInfoList)) {
            agentExecutor.stopProcess(StopProcessRequest.builder()
                    .byPid(processInfo.getPid())
                    .force(true)
                    .build());
            log.info("Stopped log service process, hostId={}, pid={}", hostId, processInfo.getPid());
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }

    /**
     * Install path and run user come from the server entity, while the inner cluster id, log disk
     * path and startup parameters come from the cluster. withArguments(true) goes with the
     * arguments block.
     */
    private LogServiceStartRequest buildStartRequest(LogServiceClusterEntity cluster,
            LogServiceServerEntity server) {
        return LogServiceStartRequest.builder()
                .installPath(server.getInstallPath())
                .runUser(server.getRunUser())
                .withArguments(true)
                .arguments(LogServiceStartArguments.builder()
                        .clusterId(cluster.getInnerClusterId())
                        .localIp(server.getIp())
                        .svrPort(server.getSvrPort())
                        .webPort(server.getWebPort())
                        .logDiskPath(cluster.getAttributes().getLogDiskPath())
                        .optionString(LogServiceStartupParameters
                                .fromMap(cluster.getStartupParameters()).toContextString())
                        .build())
                .build();
    }
}

/*
 * Installs a package over the network on a host through its agent and waits for the result. It
 * starts an asynchronous install task, then polls the task by its token every 3 seconds. When the
 * task finishes, the outcome comes from the task's success and changed flags. If the task is still
 * running after MAX_SLEEP_COUNT polls, an unrepaired result without a message is returned.
 * Exceptions, including an interrupted sleep, become an unrepaired result that carries the
 * exception message.
 */
package com.veldevel.ocp.compute.checker.internal.repair.methods;

import com.veldevel.ocp.compute.checker.internal.facade.RepairMethod;
import com.veldevel.ocp.compute.checker.internal.model.RepairResult.ItemRepairResult;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.request.NetInstallPackageRequest;
import com.veldevel.ocp.executor.model.task.AsyncTaskResult;
import com.veldevel.ocp.executor.model.task.TaskStatus;
import com.veldevel.ocp.executor.model.task.request.GetTaskStatusRequest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RepairPackageNetInstall implements RepairMethod {

    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * This caps the number of status polls. Twenty polls with a 3-second sleep after each
     * unfinished one means about 60 seconds of waiting before giving up.
     */
    public static final int MAX_SLEEP_COUNT = 20;

    @Override
    public String getClassName() {
        return RepairPackageNetInstall.class.getSimpleName();
    }

    @Override
    public void setRemoteExecutorFactory(RemoteExecutorFactory factory) {
        this.remoteExecutorFactory = factory;
    }

    @Override
    public ItemRepairResult repair(Long hostId, Map parametersMap) {
        String name = String.valueOf(parametersMap.get("name"));
        AgentExecutor agentExecutor = this.remoteExecutorFactory.createAgentExecutor(hostId);
        NetInstallPackageRequest req = NetInstallPackageRequest.builder()
                .name(name)
                .build();
        // The related command is set only when the key exists. A key mapped to null is still sent
        // as the text "null".
        if (parametersMap.containsKey("relatedCommand")) {
            req.setRelatedCommand(String.valueOf(parametersMap.get("relatedCommand")));
        }
        try {
            AsyncTaskResult result = agentExecutor.netInstallPackage(req);
            String taskToken = result.getTaskToken();
            log.info("netInstallPackage {} taskToken: {}", name, taskToken);
            GetTaskStatusRequest getTaskStatusReq = GetTaskStatusRequest.builder()
                    .taskToken(taskToken)
                    .build();
            TaskStatus taskStatus = null;
            // The count is raised only after an unfinished poll and a sleep. Polls happen at
            // counts 0 through 19, and the loop exits once the count reaches 20.
            int sleepCount = 0;
            // poll the async install task every 3 seconds until it finishes or the retry limit is hit
            do {
                taskStatus = agentExecutor.getTaskStatus(getTaskStatusReq);
                log.info("netInstallPackage {} get taskStatus count: {}, taskToken: {}", name, sleepCount, taskToken);
                if (taskStatus.isFinished()) {
                    // repaired follows the task's "changed" flag when the task succeeded. A package that was already
                    // installed reports false even when the task succeeded.
                    Boolean isChanged = taskStatus.getResult().get("changed").asBoolean();
                    ItemRepairResult itemRepairResult = ItemRepairResult.builder().repaired(taskStatus.isSuccess() && isChanged).build();
                    if (!taskStatus.isSuccess()) {
                        // A failed task copies the agent's error text. A successful task that made
                        // no change gets repaired false and no message.
                        itemRepairResult.setErrorMessage(taskStatus.getErr());
                    }
                    return itemRepairResult;
                }
                TimeUnit.SECONDS.sleep(3);
                sleepCount++;
            } while (taskStatus != null && !taskStatus.isFinished() && sleepCount < MAX_SLEEP_COUNT);
            // This point is reached only on timeout, so control falls through to the final result
            // without an error message.
            log.error("netInstallPackage {} task toke too long, check status {} times", name, sleepCount);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restoring the interrupt flag lets code further up the thread still see that the
                // wait was interrupted.
                Thread.currentThread().interrupt();
            }
            log.error("repair package: {} failed: {}", name, e.getMessage());
            return ItemRepairResult.builder()
                    .repaired(false)
                    .errorMessage(e.getMessage())
                    .build();
        }
        // The timeout result has repaired false and a null error message, so callers cannot tell
        // it apart from a finished task that changed nothing.
        return ItemRepairResult.builder()
                .repaired(false)
                .build();
    }

}

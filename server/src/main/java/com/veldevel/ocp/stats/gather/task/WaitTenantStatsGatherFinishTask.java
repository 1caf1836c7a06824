/*
 * Waits for one tenant's per-owner statistics-gathering jobs to end by polling their status every
 * five seconds until none is pending, the poll budget runs out, or the task is cancelled. The
 * owner-to-task-id map comes as JSON from the context, and the poll budget and the no-record grace
 * period come from StatsGatherTaskHelper. Each poll removes owners that reached SUCCESS or FAILED,
 * or that showed no record and no running job for long enough. A timeout raises an error. Failures
 * raise an error only after every owner is resolved, while cancellation returns quietly.
 */
package com.veldevel.ocp.stats.gather.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.accessor.statsgather.enums.StatsGatherTaskStatus;
import com.veldevel.ocp.stats.gather.StatsGatherService;
import com.veldevel.ocp.stats.gather.model.TenantStatsGatherTaskParam;
import com.veldevel.ocp.stats.gather.task.helper.StatsGatherTaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;

/**
 * Task to wait for stats gather tasks to complete. Uses a polling approach to check the status
 * of each owner's stats gather task.
 */
@Slf4j
public class WaitTenantStatsGatherFinishTask implements Subtask {

    /**
     * The context key is the tenant id followed by this suffix, so tenant 1001 reads
     * "1001_task_info".
     */
    private static final String taskInfoSuffix = "_task_info";
    /**
     * Used both as the spacing between polls and as the divisor that turns seconds into poll
     * counts.
     */
    static int POLL_INTERVAL_SECONDS = 5;
    static int DEFAULT_MAX_POLL_TIMES = 3600 / POLL_INTERVAL_SECONDS;

    /**
     * Written by cancel or rollback and read by the polling lambda on each pass, so it is atomic
     * to make the change visible across threads.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait tenant stats gather finish";
    }

    @Override
    public int getDefaultTimeout() {
        // With this value the helper's timeout divided by the interval gives 3600 / 5 = 720 polls.
        return 60 * 60;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
        log.info("Wait tenant stats gather finish task cancelled");
    }

    @Override
    public Context run(Context context) {
        // Cleared at the start so a flag left by an earlier cancel or rollback on this instance
        // does not end the new run at once.
        cancelled.set(false);
        Long tenantId = SingleTenantStatsGatherTask.getTenantIdFromContext(context);
        String taskInfoJson = context.get(tenantId + taskInfoSuffix);

        // No stored JSON means no jobs were recorded for this tenant, so there is nothing to wait
        // for.
        if (StringUtils.isEmpty(taskInfoJson)) {
            log.info("No task info found in context, skip waiting, tenantId={}", tenantId);
            return context;
        }

        TenantStatsGatherTaskParam taskParam = JsonUtils.fromJsonToType(taskInfoJson,
                TenantStatsGatherTaskParam.class);
        if (taskParam == null || MapUtils.isEmpty(taskParam.getOwner2TaskId())) {
            log.info("No databases to wait for, skip waiting, tenantId={}", tenantId);
            return context;
        }

        // Taken before any removal so the progress log can report the original total as
        // "expected".
        int ownerCount = taskParam.getOwner2TaskId().size();
        // Create a mutable copy so we can remove entries
        Map<String, String> pendingOwner2TaskId = new HashMap<>(taskParam.getOwner2TaskId());

        log.info("Begin to wait tenant stats gather task finish, tenantId={}, ownerCount={}, startTime={}",
                tenantId, ownerCount, taskParam.getStartTime());

        StatsGatherService statsGatherService = BeanUtils.getBean(StatsGatherService.class);
        StatsGatherTaskHelper statsGatherTaskHelper = BeanUtils.getBean(StatsGatherTaskHelper.class);

        // A timeout of 3600 seconds gives 720 polls, and a null or non-positive timeout falls back
        // to the same 720.
        int maxPollTimes = statsGatherTaskHelper.getMaxPollTimes(this::getTimeout, POLL_INTERVAL_SECONDS);
        // By default 300 / 5 = 60 polls, about five minutes. A per-tenant property of 600 seconds
        // would give 120.
        int minPollBeforeConfirm = statsGatherTaskHelper.getMinPollBeforeConfirm(tenantId, POLL_INTERVAL_SECONDS);

        log.info("Wait tenant stats gather task config: maxPollTimes={}, minPollBeforeConfirm={}, tenantId={}",
                maxPollTimes, minPollBeforeConfirm, tenantId);
        // One-element arrays let the lambda below update these counters, since it can only capture
        // effectively final locals.
        int[] successCount = {0};
        int[] failedCount = {0};
        int[] noRecordCount = {0};
        // Track consecutive polls of no records for each owner
        Map<String, Integer> pollCountMap = new HashMap<>();

        // The lambda returns true to end polling (done or cancelled) and false to poll again. A
        // result other than TRUE afterwards is treated as a timeout.
        Boolean success = InterruptibleRetryer.callWithLastResult(() -> {
            // Check if cancelled
            if (cancelled.get()) {
                log.info("Task cancelled, stop polling");
                // Exiting with true here still leaves the cancel check after the loop to decide
                // the outcome.
                return true; // Return true to exit polling
            }

            if (pendingOwner2TaskId.isEmpty()) {
                return true;
            }

            // Finished owners are collected here and removed after the loop. Removing them from
            // the HashMap while iterating its entry set would break the iteration.
            List<String> toRemove = new java.util.ArrayList<>();

            for (Map.Entry<String, String> entry : pendingOwner2TaskId.entrySet()) {
                String owner = entry.getKey();
                String taskId = entry.getValue();

                StatsGatherTaskStatus status = statsGatherService.getTaskStatus(tenantId,
                        taskParam.getStartTime(), owner, null, taskId);

                // The no-record path applies only when there is neither a task id nor a status. A
                // status found without a task id is handled by the branches below.
                if (StringUtils.isEmpty(taskId) && status == null) {
                    // No task triggered yet, check how many times we've polled without getting records
                    int count = pollCountMap.getOrDefault(owner, 0) + 1;
                    pollCountMap.put(owner, count);
                    // With the default of 60, an owner polled for the 60th time with no record
                    // goes on to the running-job check.
                    if (count < minPollBeforeConfirm) {
                        log.info("No task record found yet, waiting for ob to trigger task, "
                                + "tenantId={}, owner={}, pollCount={}, minPollBeforeConfirm={}",
                                tenantId, owner, count, minPollBeforeConfirm);
                        continue;
                    }
                    // After confirming enough polls without records, check for a running task.
                    // If one exists, the task may be running but no status record generated yet.
                    // Continue waiting for these tasks.
                    String runningTaskId = statsGatherService.getOneRunningTaskId(tenantId, owner, null);
                    // A running job keeps the owner pending. Its count keeps rising, so the
                    // running check is repeated on every later poll.
                    if (StringUtils.isNotEmpty(runningTaskId)) {
                        log.info("Found running task, continue waiting, tenantId={}, owner={}, runningTaskId={}",
                                tenantId, owner, runningTaskId);
                        continue;
                    }
                    // Consider this owner's task as completed (either finished or not triggered)
                    log.info("No task record found after {} polls and running check, tenantId={}, owner={}",
                            count, tenantId, owner);
                    // This counts as finished, not as a failure, so it never triggers the failure
                    // exception.
                    noRecordCount[0]++;
                    toRemove.add(owner);
                } else if (status == null) {
                    // Status is null but we have a taskid, task may be still running
                    log.info("Cannot get stats gather task status, maybe it's still running,"
                            + " tenantId={}, owner={}, taskId={}, startTime={}",
                            tenantId, owner, taskId, taskParam.getStartTime());
                } else if (status == StatsGatherTaskStatus.FAILED) {
                    // A failed owner is removed but polling continues for the others. The error is
                    // raised only once all owners are resolved.
                    log.error("Stats gather task failed for owner, tenantId={}, owner={}, taskId={}",
                            tenantId, owner, taskId);
                    failedCount[0]++;
                    toRemove.add(owner);
                } else if (status == StatsGatherTaskStatus.SUCCESS) {
                    // Any status other than FAILED or SUCCESS matches none of these branches, so
                    // the owner stays pending.
                    log.info("Stats gather task completed for owner, tenantId={}, owner={}, taskId={}",
                            tenantId, owner, taskId);
                    successCount[0]++;
                    toRemove.add(owner);
                }
            }

            // Remove completed entries
            toRemove.forEach(pendingOwner2TaskId::remove);

            log.info("Stats gather task progress: tenantId={}, expected={}, success={}, failed={},"
                    + " noRecord={}, pending={}",
                    tenantId, ownerCount, successCount[0], failedCount[0], noRecordCount[0],
                    pendingOwner2TaskId.size());

            if (pendingOwner2TaskId.isEmpty()) {
                log.info("All stats gather tasks finished, tenantId={}, success={},"
                        + " failed={}, noRecord={}",
                        tenantId, successCount[0], failedCount[0], noRecordCount[0]);
                return true;
            }

            // Owners remain, so another poll follows.
            return false;
        }, POLL_INTERVAL_SECONDS, maxPollTimes);

        // If cancelled, return immediately
        if (cancelled.get()) {
            // Cancellation ends the step without an error, even if owners are still pending.
            log.info("Stats gather wait task was cancelled, tenantId={}", tenantId);
            return context;
        }

        // The polls ran out while owners were still pending. The message reports the budget, for
        // example 720 × 5 = 3600 seconds.
        if (!Boolean.TRUE.equals(success)) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_ILLEGAL_STATE,
                    "Wait stats gather task timeout after " + (maxPollTimes * POLL_INTERVAL_SECONDS)
                            + " seconds",
                    "tenantId=" + tenantId + ", pendingOwners=" + pendingOwner2TaskId.keySet());
        }

        // For example, with three owners of which one failed and two succeeded, every owner is
        // resolved yet this still throws with failedCount=1.
        if (failedCount[0] > 0) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_UNEXPECTED,
                    "Some tenant stats gather tasks failed", "tenantId=" + tenantId
                            + ", failedCount=" + failedCount[0]);
        }

        log.info("All tenant stats gather tasks finished successfully, tenantId={}", tenantId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // No rollback for wait task
        cancelled.set(true);
        // Setting the cancel flag makes a run that is still polling stop on its next pass.
        log.info("Rollback wait tenant stats gather finish task, nothing to do");
        return context;
    }
}

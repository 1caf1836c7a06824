/*
 * Blocks until one table's statistics gather task ends, using the start time and task id that
 * SingleTableStatsGatherTask stored in the Context under keys built from tenant, database and
 * table. run polls StatsGatherService every POLL_INTERVAL_SECONDS through InterruptibleRetryer,
 * with a poll limit and a grace count taken from StatsGatherTaskHelper. The wait ends on SUCCESS,
 * on FAILED, or when the task never appears and no running task is found. Cancel and rollback set
 * a flag that the poll checks each round. Afterwards a cancelled wait returns quietly, a result
 * that is not true is reported as a timeout, and a FAILED status is reported as an error.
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
import com.veldevel.ocp.stats.gather.task.helper.StatsGatherTaskHelper;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * Subtask: Wait for table statistics collection to finish
 *
 */
@Slf4j
public class WaitTableStatsGatherFinishTask implements Subtask {

    private static final String TABLE_STATS_GATHER_ITEMS = "table_stats_gather_items";
    private static final int POLL_INTERVAL_SECONDS = 5;

    /**
     * Set by cancel and rollback, and read by the polling lambda at the start of every round and
     * once more after polling.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait table stats gather finish";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
        log.info("Wait table stats gather finish task cancelled");
    }

    @Override
    public Context run(Context context) {
        // Cleared at the start so that a cancel left over from an earlier run of this instance
        // does not stop this wait at once.
        cancelled.set(false);

        // Step 1: Get table info from context
        String tableInfoJson = context.getParallelValue(TABLE_STATS_GATHER_ITEMS);
        Validate.notNull(tableInfoJson, "table_info should not be null");
        @SuppressWarnings("unchecked")
        Map<String, Object> tableInfoMap = JsonUtils.fromJsonToType(tableInfoJson, Map.class);
        Validate.notNull(tableInfoMap, "table_info should not be null");

        // Step 2: Extract parameters from table info
        Long tenantId = Long.valueOf(String.valueOf(tableInfoMap.get("tenantId")));
        // A missing databaseName or tableName becomes the text "null" through String.valueOf, and
        // that text is then used in the context keys and the queries.
        String databaseName = String.valueOf(tableInfoMap.get("databaseName"));
        String tableName = String.valueOf(tableInfoMap.get("tableName"));

        // Step 3: Get startTime and taskId stored in context by SingleTableStatsGatherTask
        String startTimeKey = SingleTableStatsGatherTask.buildStartTimeKey(tenantId, databaseName, tableName);
        String taskIdKey = SingleTableStatsGatherTask.buildTaskIdKey(tenantId, databaseName, tableName);
        String startTimeStr = context.get(startTimeKey);
        String taskId = context.get(taskIdKey);

        // Without a stored start time there is nothing to poll against, so the wait is skipped and
        // the run succeeds.
        if (StringUtils.isEmpty(startTimeStr)) {
            log.warn("No startTime found in context for table stats gather, skip waiting, "
                            + "tenantId={}, databaseName={}, tableName={}, contextKey={}",
                    tenantId, databaseName, tableName, startTimeKey);
            return context;
        }

        // The start time is stored as a millisecond count in text form; a non-numeric value throws
        // NumberFormatException here.
        Timestamp startTime = new Timestamp(Long.parseLong(startTimeStr));

        log.info("Begin to wait table stats gather task finish, tenantId={}, owner={}, tableName={}, startTime={}, taskId={}",
                tenantId, databaseName, tableName, startTime, taskId);

        // Step 4: Wait for task to finish
        StatsGatherService statsGatherService = BeanUtils.getBean(StatsGatherService.class);
        StatsGatherTaskHelper statsGatherTaskHelper = BeanUtils.getBean(StatsGatherTaskHelper.class);

        // Calculate polling times and config
        int maxPollTimes = statsGatherTaskHelper.getMaxPollTimes(this::getTimeout, POLL_INTERVAL_SECONDS);
        // Number of polls showing neither a task id nor a status that must pass before the task is
        // judged missing; the helper derives it per tenant.
        int minPollBeforeConfirm = statsGatherTaskHelper.getMinPollBeforeConfirm(tenantId, POLL_INTERVAL_SECONDS);

        log.info("Wait table stats gather task config: maxPollTimes={}, minPollBeforeConfirm={}, tenantId={}",
                maxPollTimes, minPollBeforeConfirm, tenantId);

        // One-element arrays let the lambda change these values, because captured locals must be
        // effectively final.
        boolean[] isFailed = new boolean[] {false};
        // Record polling times when there is no taskId, used to delay the task-not-exists judgment
        int[] pollCount = new int[] {0};
        Boolean success = InterruptibleRetryer.callWithLastResult(() -> {
            if (cancelled.get()) {
                log.info("Task cancelled, stop polling");
                return true;
            }

            StatsGatherTaskStatus status = statsGatherService.getTaskStatus(
                    tenantId, startTime, databaseName, tableName, taskId);

            // Without taskId and status, count polls before concluding that the task does not exist
            if (StringUtils.isEmpty(taskId) && status == null) {
                pollCount[0]++;
                // With minPollBeforeConfirm 3, for example, polls 1 and 2 return false at once,
                // and from poll 3 onward each round checks for a running task of this table before
                // concluding; with a value of 0 or 1 the first poll already makes that check.
                if (pollCount[0] < minPollBeforeConfirm) {
                    // Early stage polling, ob may not have triggered task yet
                    log.info("No table stats gather task record found yet, waiting for ob to trigger task, "
                                    + "tenantId={}, owner={}, tableName={}, pollCount={}, minPollBeforeConfirm={}",
                            tenantId, databaseName, tableName, pollCount[0], minPollBeforeConfirm);
                    return false; // Continue polling, wait for ob to trigger task
                } else {
                    // After the minimum polling times, look for a running task of this table
                    String runningTaskId = statsGatherService.getOneRunningTaskId(tenantId, databaseName, tableName);
                    if (StringUtils.isNotEmpty(runningTaskId)) {
                        log.info("Found running table stats gather task, continue waiting, "
                                        + "tenantId={}, owner={}, tableName={}, runningTaskId={}",
                                tenantId, databaseName, tableName, runningTaskId);
                        return false; // Found running task, continue polling
                    }
                    log.info("No table stats gather task record found after {} polls and running check, "
                                    + "tenantId={}, owner={}, tableName={}",
                            pollCount[0], tenantId, databaseName, tableName);
                    // A task that never appeared counts as finished without setting isFailed, so
                    // run ends normally.
                    return true; // Task not exist, consider as completed
                }
            }

            // No status yet, considered still running
            if (status == null) {
                // Reached only when a taskId is known but has no status yet, so no grace count
                // applies and waiting goes on until a status appears or the polls run out.
                log.info("Table stats gather task still running, tenantId={}, owner={}, tableName={}",
                        tenantId, databaseName, tableName);
                return false;
            }
            log.info("Table stats gather task status: {}, tenantId={}, owner={}, tableName={}",
                    status, tenantId, databaseName, tableName);
            // Return whether task has ended
            switch (status) {
                case SUCCESS:
                    log.info("Table stats gather task completed successfully, "
                                    + "tenantId={}, owner={}, tableName={}",
                            tenantId, databaseName, tableName);
                    return true;
                case FAILED:
                    log.error("Table stats gather task failed, tenantId={}, owner={}, tableName={}, taskId={}",
                            tenantId, databaseName, tableName, taskId);
                    isFailed[0] = true;
                    return true;
                // Any other status keeps polling; if it never changes, the wait ends as a timeout.
                default:
                    log.warn("Unknown table stats gather task status: {}", status);
                    // For unknown status, return false to continue waiting instead of failing immediately
                    return false;
            }
        }, POLL_INTERVAL_SECONDS, maxPollTimes);

        // Checked before the result because a cancelled poll returns true; without this check a
        // cancelled wait would be logged as a finished task.
        if (cancelled.get()) {
            log.info("Table stats gather wait task was cancelled, tenantId={}, owner={}, tableName={}",
                    tenantId, databaseName, tableName);
            return context;
        }
        // A result that is not true means the poll limit was used up; the message reports
        // maxPollTimes times the interval, so 720 polls give 3600 seconds.
        if (!Boolean.TRUE.equals(success)) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_ILLEGAL_STATE,
                    new Object[]{"Wait table stats gather task timeout after " + (maxPollTimes * POLL_INTERVAL_SECONDS)
                        + " seconds", "tenantId=" + tenantId + ", owner=" + databaseName + ", tableName=" + tableName});
        }

        // Checked after the timeout test because FAILED also ended polling with true; it surfaces
        // as COMMON_UNEXPECTED with the task id.
        if (isFailed[0]) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_UNEXPECTED,
                    new Object[]{"Table stats gather task failed",
                            "tenantId=" + tenantId + ", owner=" + databaseName + ", tableName=" + tableName
                                + ", taskId=" + taskId});
        }
        log.info("Table stats gather task finished successfully, tenantId={}, owner={}, tableName={}",
                tenantId, databaseName, tableName);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Setting the flag makes a poll still in progress stop at its next round.
        cancelled.set(true);
        log.info("Rollback wait table stats gather finish task, nothing to do");
        return context;
    }

}

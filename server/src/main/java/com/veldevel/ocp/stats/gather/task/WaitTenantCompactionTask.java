/*
 * Blocks until a tenant's compaction round has finished, for the tenant named in this branch's
 * parallel value. run turns the tenantId into a tenant entity and builds a CompactionOperator for
 * the entity's cluster. checkTenantCompactionStatus then polls the compaction record every
 * POLL_INTERVAL_SECONDS through InterruptibleRetryer, up to a limit that StatsGatherTaskHelper
 * derives from the subtask timeout. An IDLE status with equal broadcast and frozen SCNs ends the
 * wait as complete. Cancel and rollback set a flag that stops polling without an error, and
 * running out of polls raises a timeout.
 */
package com.veldevel.ocp.stats.gather.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.obsdk.operator.CompactionOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.stats.gather.task.helper.StatsGatherTaskHelper;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

/**
 * Subtask: Wait for tenant compaction task completion
 *
 */
@Slf4j
public class WaitTenantCompactionTask implements Subtask {

    private static final String TENANT_COMPACTION_ITEMS = "tenant_compaction_items";
    static int POLL_INTERVAL_SECONDS = 5;
    /**
     * Set by cancel and rollback, and read at the start of each poll and again after polling; run
     * clears it so that an earlier cancel on this instance does not end a new wait.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait Tenant Compaction Task";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public Context run(Context context) {
        cancelled.set(false);
        String tenantInfoJson = context.getParallelValue(TENANT_COMPACTION_ITEMS);
        Validate.notNull(tenantInfoJson, "tenant_info should not be null");
        @SuppressWarnings("unchecked")
        Map<String, Object> tenantInfoMap = JsonUtils.fromJsonToType(tenantInfoJson, Map.class);
        Validate.notNull(tenantInfoMap, "tenant_info should not be null");

        // The id may be a JSON number or a string; a missing tenantId becomes the text "null" and
        // fails in Long.valueOf with NumberFormatException.
        Long tenantId = Long.valueOf(String.valueOf(tenantInfoMap.get("tenantId")));
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        UserObOperatorFactory obOperatorFactory = Beans.userObOperatorFactory();
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        CompactionOperator compactionOperator = obOperatorFactory.createCompactionOperator(tenantEntity.getClusterId());
        // Polling uses the entity's ObTenantId together with an operator for its cluster, not the
        // tenantId read from the parallel value.
        checkTenantCompactionStatus(tenantEntity.getObTenantId(), compactionOperator);

        return context;
    }

    private void checkTenantCompactionStatus(Long obTenantId, CompactionOperator compactionOperator) {
        log.info("Start polling for tenant compaction task completion, obTenantId={}", obTenantId);
        StatsGatherTaskHelper statsGatherTaskHelper = BeanUtils.getBean(StatsGatherTaskHelper.class);

        // Calculate polling times and config
        int maxPollTimes = statsGatherTaskHelper.getMaxPollTimes(this::getTimeout, POLL_INTERVAL_SECONDS);

        // Define polling termination condition (inside polling loop, judge whether task has ended)
        Boolean success = InterruptibleRetryer.callWithLastResult(() -> {
            if (cancelled.get()) {
                log.info("Wait tenant compaction task cancelled, obTenantId={}", obTenantId);
                // Returning true stops polling at once. The cancelled check after the loop then
                // returns without reporting a timeout.
                return true;
            }
            // A missing record, or a record without a status, is logged but only keeps polling, so
            // a record that never appears ends as a timeout rather than as an immediate failure.
            ObTenantCompaction compaction = compactionOperator.getObTenantCompaction(obTenantId).orElse(null);
            if (compaction == null || compaction.getStatus() == null) {
                log.error("Cannot get tenant compaction information, obTenantId={}", obTenantId);
                return false;
            }

            log.info("Tenant compaction status: {}, obTenantId={}", compaction.getStatus(), obTenantId);

            // Check task status
            switch (compaction.getStatus()) {
                case IDLE:
                    // When ObTenantCompaction's compaction status is IDLE,
                    // judge based on broadcastScn and frozenScn
                    // If broadcastScn and frozenScn are the same, compaction is complete
                    // If broadcastScn and frozenScn are different, tenant compacting has not been scheduled and is waiting to be executed
                    if (Objects.equals(compaction.getBroadcastScn(), compaction.getFrozenScn())) {
                        // Objects.equals also treats two null SCNs as equal, so a record with
                        // neither value set counts as complete.
                        log.info("Tenant compaction task completed, obTenantId={}", obTenantId);
                        return true;
                    }
                    log.info("Tenant compacting has not been scheduled and is waiting to be executed, obTenantId={}", obTenantId);
                    return false;
                // COMPACTING, CHECKSUM, VERIFYING and any unknown status all return false and
                // differ only in the log line.
                case COMPACTING:
                    // COMPACTING state, continue waiting
                    log.info("Tenant compacting, obTenantId={}", obTenantId);
                    return false;
                case CHECKSUM:
                    // CHECKSUM state, continue waiting
                    log.info("Tenant compaction in status:{}, obTenantId={}", ObTenantCompactionStatus.CHECKSUM, obTenantId);
                    return false;
                case VERIFYING:
                    // VERIFYING state, continue waiting
                    log.info("Tenant compaction in status:{}, obTenantId={}", ObTenantCompactionStatus.VERIFYING, obTenantId);
                    return false;
                default:
                    log.warn("Unknown tenant compaction task status: {}", compaction.getStatus());
                    return false;
            }
        }, POLL_INTERVAL_SECONDS, maxPollTimes);

        // Returning here also keeps the completion log below from being written for a cancelled
        // wait.
        if (cancelled.get()) {
            log.info("Wait tenant compaction task cancelled, obTenantId={}", obTenantId);
            return;
        }

        // If the helper yields 720 polls, for example, the message reports 3600 seconds, the
        // product with the 5-second interval.
        if (!Boolean.TRUE.equals(success)) {
            ExceptionUtils.throwException(ErrorCodes.COMMON_ILLEGAL_STATE,
                    new Object[]{"Wait tenant compaction task timeout after " + (maxPollTimes * POLL_INTERVAL_SECONDS)
                        + " seconds", "obTenantId=" + obTenantId});
        }

        log.info("Tenant compaction task completed successfully, obTenantId={}", obTenantId);
    }

    @Override
    public Context rollback(Context c) {
        // Sets the same flag as cancel, so a rollback during polling ends the wait at the next
        // round.
        cancelled.set(true);
        log.info("Rollback wait tenant compaction task, nothing to do");
        return c;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
        log.info("Wait tenant compaction task cancelled");
    }

}

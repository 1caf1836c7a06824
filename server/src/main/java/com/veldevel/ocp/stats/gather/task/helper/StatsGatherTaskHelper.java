package com.veldevel.ocp.stats.gather.task.helper;

import com.veldevel.ocp.core.property.PropertyService;

import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class for stats gather tasks.
 */
@Slf4j
@Component
public class StatsGatherTaskHelper {

    /**
     * The tenant id is appended with a dot, for example
     * "ocp.stats-gather.min-wait-before-no-record-seconds.1001".
     */
    private static final String MIN_WAIT_BEFORE_NO_RECORD_SECONDS_KEY =
            "ocp.stats-gather.min-wait-before-no-record-seconds";
    private static final int DEFAULT_MIN_WAIT_BEFORE_NO_RECORD_SECONDS = 5 * 60; // 5 minutes

    private static final int DEFAULT_TIMEOUT_SECOND = 60 * 60; // 3600 seconds

    @Autowired
    private PropertyService propertyService;

    /**
     * Get the minimum number of consecutive polls with no records before confirming
     * the database has no relevant query or task, based on the configured wait time and poll interval.
     *
     * Key: ocp.stats-gather.min-wait-before-no-record-seconds.{tenantId}
     *
     * @param tenantId the tenant ID
     * @param pollIntervalSeconds the polling interval in seconds
     * @return the calculated minimum poll count
     */
    public int getMinPollBeforeConfirm(Long tenantId, int pollIntervalSeconds) {
        // 1. Try to get from property service
        try {
            String waitSeconds = propertyService.getProperty(
                    MIN_WAIT_BEFORE_NO_RECORD_SECONDS_KEY + "." + tenantId);
            // Only positive integers are used. A non-numeric value throws NumberFormatException,
            // which is caught, and the default is used instead.
            if (StringUtils.isNotBlank(waitSeconds) && Integer.parseInt(waitSeconds) > 0) {
                // Integer division truncates: 7 / 5 = 1, and 3 / 5 = 0. A result of 0 confirms "no
                // record" on the first poll.
                return Integer.parseInt(waitSeconds) / pollIntervalSeconds;
            }
        } catch (Exception e) {
            // A missing or bad setting falls back to 300 / 5 = 60 polls.
            log.warn("Failed to get min wait before no record config, use default value, tenantId={}",
                    tenantId, e);
        }

        // 2. Use default value of 5 minutes
        return DEFAULT_MIN_WAIT_BEFORE_NO_RECORD_SECONDS / pollIntervalSeconds;
    }

    /**
     * Get the maximum number of poll times to wait for stats gather task completion.
     *
     * @param timeoutSupplier supplier for getting timeout from task (usually task::getTimeout)
     * @param pollIntervalSeconds the polling interval in seconds
     * @return the calculated max poll times
     */
    public int getMaxPollTimes(java.util.function.Supplier<Integer> timeoutSupplier, int pollIntervalSeconds) {
        // 1. Try to get timeout from task configuration
        try {
            // A null, non-positive or throwing timeout falls back to 3600 / interval.
            Integer timeout = timeoutSupplier.get();
            if (timeout != null && timeout > 0) {
                // 3600 / 5 = 720. A timeout shorter than the interval yields 0.
                return timeout / pollIntervalSeconds;
            }
        } catch (Exception e) {
            log.warn("Failed to get max poll times config, use default value", e);
        }

        // 2. Use default value of DEFAULT_TIMEOUT_SECOND
        return DEFAULT_TIMEOUT_SECOND / pollIntervalSeconds;
    }
}

/*
 * Holds an immutable snapshot of four cumulative counters (success and failure counts and their
 * summed elapsed milliseconds) and derives totals, rates and averages from them on each call.
 * Nothing derived is cached, so every figure is recomputed from the same four fields; for 3
 * successes, 1 failure, 30 ms success time and 50 ms failure time, totalCount is 4, successRate
 * 0.75 and averageTime 20.
 */
package com.aliyun.itgov.sdk.common.availability.statistic;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * 客户端统计指标
 *
 */
public class ClientStatistic {

    private final Long successCount;

    private final Long failureCount;

    private final Long successTime;

    private final Long failureTime;

    public ClientStatistic(Long successCount, Long failureCount, Long successTime,
        Long failureTime) {
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.successTime = successTime;
        this.failureTime = failureTime;
    }

    /**
     * 成功数
     *
     * @return
     */
    public long successCount() {
        return successCount;
    }

    /**
     * 失败/异常数
     *
     * @return
     */
    public long failureCount() {
        return failureCount;
    }

    /**
     * 总数
     *
     * @return
     */
    public long totalCount() {
        return successCount + failureCount;
    }

    /**
     * 成功耗时
     *
     * @return ms
     */
    public long successTime() {
        return successTime;
    }

    /**
     * 失败耗时
     *
     * @return ms
     */
    public long failureTime() {
        return failureTime;
    }

    /**
     * 总耗时
     *
     * @return ms
     */
    public long totalTime() {
        return successTime + failureTime;
    }

    /**
     * 成功率
     *
     * @return 0~1
     */
    public double successRate() {
        long totalCount = successCount + failureCount;
        // With no calls recorded the success rate is reported as 1, treating an idle client as
        // fully successful, while failureRate reports 0 in the same case, so the two still sum to
        // 1.
        return totalCount == 0 ? 1d : (double) successCount / totalCount;
    }

    /**
     * 失败率
     *
     * @return 0~1
     */
    public double failureRate() {
        long totalCount = successCount + failureCount;
        return totalCount == 0 ? 0d : (double) failureCount / totalCount;
    }

    /**
     * 平均成功耗时
     *
     * @return ms
     */
    public double averageSuccessTime() {
        // Each per-kind average divides only by its own count, so averageSuccessTime ignores
        // failed calls; a zero count yields 0 instead of a division by zero.
        return successCount == 0 ? 0d : (double) successTime / successCount;
    }

    /**
     * 平均失败耗时
     *
     * @return ms
     */
    public double averageFailureTime() {
        return failureCount == 0 ? 0d : (double) failureTime / failureCount;
    }

    /**
     * 平均总耗时
     *
     * @return ms
     */
    public double averageTime() {
        long totalCount = successCount + failureCount;
        return totalCount == 0 ? 0d :
            (double) (successTime + failureTime) / totalCount;
    }

    @Override
    public String toString() {
        // Values are printed through the accessor methods rather than the raw fields, so
        // successTime and failureTime appear only summed as totalTime.
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("successCount", successCount())
            .append("failureCount", failureCount())
            .append("totalCount", totalCount())
            .append("totalTime", totalTime())
            .append("successRate", successRate())
            .append("failureRate", failureRate())
            .append("averageSuccessTime", averageSuccessTime())
            .append("averageFailureTime", averageFailureTime())
            .append("averageTime", averageTime())
            .toString();
    }
}

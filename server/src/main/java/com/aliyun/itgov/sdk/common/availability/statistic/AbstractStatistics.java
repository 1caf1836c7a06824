package com.aliyun.itgov.sdk.common.availability.statistic;

import java.util.concurrent.Callable;

/**
 * 用于记录与展示指标
 *
 */
public interface AbstractStatistics {

    /**
     * 记录成功的调用
     *
     * @param elapsedTime 调用耗时 (ms)
     */
    void recordSuccess(long elapsedTime);

    /**
     * 记录失败的调用
     *
     * @param elapsedTime 调用耗时 (ms)
     */
    void recordException(long elapsedTime);

    /**
     * 记录调用
     *
     * @param callable 被调用的方法
     * @return 记录结果
     * @throws Exception
     */
    <V> V record(Callable<V> callable) throws Exception;

    /**
     * 展示统计指标
     *
     * @return 统计指标
     */
    ClientStatistic show();
}

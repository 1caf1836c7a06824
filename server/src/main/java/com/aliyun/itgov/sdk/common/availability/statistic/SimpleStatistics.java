/*
 * Counts calls as successes or failures in lock-free atomic counters and hands out point-in-time
 * ClientStatistic snapshots through show. record times a Callable in wall-clock milliseconds,
 * classifies any thrown exception against a configured list of exception classes, and rethrows it
 * unchanged.
 */
package com.aliyun.itgov.sdk.common.availability.statistic;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 简单记录指标
 *
 */
public class SimpleStatistics implements AbstractStatistics {

    private final AtomicLong successCount = new AtomicLong(0L);

    private final AtomicLong failureCount = new AtomicLong(0L);

    private final AtomicLong successTime = new AtomicLong(0L);

    private final AtomicLong failureTime = new AtomicLong(0L);

    /**
     * 算做失败的异常,默认Exception.class
     */
    private final List<Class<? extends Exception>> failureExceptionClazz;

    public SimpleStatistics() {
        this(Lists.newArrayList(Exception.class));
    }

    /**
     * The list is kept as given; with an empty list no exception matches, so every thrown
     * exception counts as a success.
     */
    public SimpleStatistics(List<Class<? extends Exception>> failureExceptionClazz) {
        this.failureExceptionClazz = failureExceptionClazz;
    }

    public void recordSuccess(long elapsedTime) {
        successCount.incrementAndGet();
        successTime.addAndGet(elapsedTime);
    }

    public <V> V record(final Callable<V> callable) throws Exception {
        long begin = System.currentTimeMillis();
        try {
            V call = callable.call();
            this.recordSuccess(System.currentTimeMillis() - begin);
            return call;
        } catch (Exception e) {
            // An exception matching no listed class is still rethrown but counted as a success;
            // with only IOException listed, an IllegalStateException adds to successCount.
            boolean isMatch = isFailureCall(e);
            if (isMatch) {
                this.recordException(System.currentTimeMillis() - begin);
            } else {
                this.recordSuccess(System.currentTimeMillis() - begin);
            }
            throw e;
        }
    }

    private boolean isFailureCall(Exception e) {
        boolean isMatch = false;
        for (Class<? extends Exception> aClass : failureExceptionClazz) {
            // isAssignableFrom matches the listed class and its subclasses, so with IOException
            // listed a FileNotFoundException counts as a failure.
            isMatch = aClass.isAssignableFrom(e.getClass());
            if (isMatch) {
                break;
            }
        }
        return isMatch;
    }

    public void recordException(long elapsedTime) {
        failureCount.incrementAndGet();
        failureTime.addAndGet(elapsedTime);
    }

    public ClientStatistic show() {
        return new ClientStatistic(successCount.get(), failureCount.get(), successTime.get(),
            failureTime.get());
    }
}

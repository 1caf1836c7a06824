/*
 * Exposes the reporter's three counters for evicted, failed and successfully sent items as live
 * AtomicLong objects that callers can read, or replace with shared instances of their own.
 */
package com.aliyun.itgov.sdk.common.log.service;

import java.util.concurrent.atomic.AtomicLong;

public interface CountableSlsLogReporter {


    /**
     * @return intercept count
     */
    AtomicLong getInterceptCounter();

    void setInterceptCounter(AtomicLong interceptCounter);

    /**
     * log total fail count
     */
    AtomicLong getSlsLogTotalFailCounter();

    void setSlsLogTotalFailCounter(AtomicLong slsLogFailCounter);

    /**
     * log total success count
     */
    AtomicLong getSlsLogTotalSuccessCounter();

    void setSlsLogTotalSuccessCounter(AtomicLong slsLogSuccessCounter);
}

package com.veldevel.ocp.common.lang.pattern;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

/** Polling that stops when the thread is interrupted. */
@Slf4j
public final class InterruptibleRetryer {

    private InterruptibleRetryer() {}

    /**
     * Calls up to maxTimes times, sleeping intervalSeconds between calls, until a call returns true. Returns the
     * last result (false or null when no call returned true). A call that throws counts as false. An interrupt
     * stops the polling and keeps the thread's interrupt flag.
     */
    public static Boolean callWithLastResult(Callable<Boolean> callable, long intervalSeconds, int maxTimes) {
        Boolean last = null;
        for (int i = 0; i < maxTimes; i++) {
            try {
                last = callable.call();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return last;
            } catch (Exception e) {
                log.warn("retry call failed, attempt={}: {}", i + 1, e.toString());
                last = false;
            }
            if (Boolean.TRUE.equals(last)) {
                return last;
            }
            if (i + 1 < maxTimes) {
                try {
                    Thread.sleep(intervalSeconds * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return last;
                }
            }
        }
        return last;
    }
}

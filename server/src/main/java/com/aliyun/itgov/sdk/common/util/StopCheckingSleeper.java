/*
 * Sleeps for a total time in fixed slices, asking a StopChecker before each slice so that a long
 * wait ends early once a stop is requested. The default slice is 100 ms.
 */
package com.aliyun.itgov.sdk.common.util;

public class StopCheckingSleeper {
    private final StopChecker stopChecker;
    private final long checkCycleMillis;

    public StopCheckingSleeper(StopChecker stopChecker) {
        this(stopChecker, 100L);
    }

    public StopCheckingSleeper(StopChecker stopChecker, long checkCycleMillis) {
        this.stopChecker = stopChecker;
        this.checkCycleMillis = checkCycleMillis;
    }

    public void sleepMillis(long millis) throws InterruptedException {
        // sleep the remainder first, then whole cycles while checking for a stop request
        long wholeCycles = millis / checkCycleMillis;
        // With 350 ms and a 100 ms cycle, it sleeps 50 ms first and then up to three 100 ms
        // slices. A stop is therefore noticed within one cycle. The cycle must be positive,
        // because zero makes the division throw.
        long millisPart = millis % checkCycleMillis;

        Thread.sleep(millisPart);
        for (int i = 0; i < wholeCycles; i++) {
            if (stopChecker.checkStopped()) {
                // Returns normally after a stop, so callers cannot tell an early end from a full
                // sleep.
                break;
            }
            Thread.sleep(checkCycleMillis);
        }
    }

    public interface StopChecker {
        boolean checkStopped();
    }
}

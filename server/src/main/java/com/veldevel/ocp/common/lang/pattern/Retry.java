package com.veldevel.ocp.common.lang.pattern;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/** Polling helpers. */
@Slf4j
public final class Retry {

    private Retry() {}

    /**
     * Calls until the result satisfies the condition, sleeping intervalSeconds between calls; a call that throws
     * counts as not satisfied. When the timeout passes first, throws the exception from the supplier.
     */
    public static <T> T executeUntilWithTimeout(Callable<T> callable, Predicate<? super T> condition,
            long intervalSeconds, Duration timeout, Supplier<? extends RuntimeException> onTimeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            try {
                T result = callable.call();
                if (condition.test(result)) {
                    return result;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while retrying", e);
            } catch (Exception e) {
                log.info("retry call failed: {}", e.toString());
            }
            if (System.nanoTime() + intervalSeconds * 1_000_000_000L > deadline) {
                throw onTimeout.get();
            }
            try {
                Thread.sleep(intervalSeconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while retrying", e);
            }
        }
    }
}

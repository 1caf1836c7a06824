/*
 * Times a Runnable or Supplier with System.nanoTime and records the elapsed whole milliseconds in
 * a distribution summary.
 */
package com.veldevel.ocp.common.meter;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import io.micrometer.core.instrument.DistributionSummary;

/** Timing into distribution summaries, in milliseconds. */
public final class MeterUtils {

    private MeterUtils() {}

    public static void time(DistributionSummary summary, Runnable runnable) {
        long start = System.nanoTime();
        try {
            runnable.run();
        } finally {
            // Recording in finally means a run that throws is still measured. The conversion
            // truncates, so 1,999,999 ns records 1 ms.
            summary.record(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
    }

    public static <T> T time(DistributionSummary summary, Supplier<T> supplier) {
        long start = System.nanoTime();
        try {
            return supplier.get();
        } finally {
            summary.record(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }
    }
}

/*
 * Exercises the client availability service and its default strategy. Windowed failure counting
 * turns a client unavailable and notifies its observers, and a health probe restores the client
 * when no traffic arrives. A failure rate equal to the threshold already counts as unavailable,
 * and observers may attach only to registered clients. Each test builds its own service or
 * strategy, so the tests share no state.
 */
package com.aliyun.itgov.sdk.common.availability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.itgov.sdk.common.availability.config.ClientAvailabilityConfig;
import com.aliyun.itgov.sdk.common.availability.service.ClientAvailabilityServiceImpl;
import com.aliyun.itgov.sdk.common.availability.statistic.SimpleStatistics;
import com.aliyun.itgov.sdk.common.availability.strategy.DefaultClientAvailabilityStrategy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class ClientAvailabilityServiceTest {

    /**
     * Sets the window length and count from the arguments and fixes the failure-rate threshold at
     * 0.4, the value the boundary test is sized around.
     */
    private static ClientAvailabilityConfig config(long intervalMs, int windowCount) {
        ClientAvailabilityConfig config = new ClientAvailabilityConfig();
        config.setIntervalMs(intervalMs);
        config.setWindowCount(windowCount);
        config.setFailureRateThreshold(0.4);
        return config;
    }

    /**
     * Records each notification as "available/failTolerance", so a test can compare the whole
     * sequence of updates in order.
     */
    private static ClientAvailabilityObserver observer(String clientId, List<String> updates) {
        return new ClientAvailabilityObserver() {
            @Override
            public String getClientId() {
                return clientId;
            }

            @Override
            public void onUpdate(boolean isAvailable, boolean isFailTolerance) {
                updates.add(isAvailable + "/" + isFailTolerance);
            }
        };
    }

    @Test
    void failuresMakeClientUnavailableAndHealthProbeBringsItBack() throws Exception {
        ClientAvailabilityServiceImpl service = new ClientAvailabilityServiceImpl(0);
        AtomicBoolean healthy = new AtomicBoolean(false);
        service.registerClient(new DefaultClientAvailabilityStrategy("db", config(20L, 2), new SimpleStatistics(), healthy::get));
        List<String> updates = new CopyOnWriteArrayList<>();
        service.registerObserverList(List.of(observer("db", updates)));
        assertTrue(service.getAvailable("db"));

        // Failures are recorded until the first notification arrives or five seconds pass, so a
        // broken service cannot hang the test; exactly one update is then expected.
        long deadline = System.currentTimeMillis() + 5000;
        while (updates.isEmpty() && System.currentTimeMillis() < deadline) {
            service.recordException("db", 1);
            Thread.sleep(1);
        }
        assertEquals(List.of("false/true"), updates);
        assertFalse(service.getAvailable("db"));
        assertTrue(service.showStatistic("db").failureCount() > 0);

        // No traffic now: while unavailable the strategy probes, and the healthy probe counts as success.
        service.modifyFailToleranceSwitch("db", false);
        // The probe supplier reads this flag, so setting it lets the next probe succeed; fail
        // tolerance was switched off just before, which is why the second update reads true/false.
        healthy.set(true);
        deadline = System.currentTimeMillis() + 5000;
        while (updates.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(List.of("false/true", "true/false"), updates);
        assertTrue(service.getAvailable("db"));
        assertFalse(service.isFailTolerance("db"));
        service.shutdown();
    }

    @Test
    void failureRateEqualToThresholdCountsAsUnavailable() {
        DefaultClientAvailabilityStrategy strategy =
            new DefaultClientAvailabilityStrategy("db", config(1000L, 1), new SimpleStatistics(), () -> false);
        strategy.computeStatus();
        for (int i = 0; i < 3; i++) {
            strategy.recordSuccess(1);
        }
        // Three successes and two failures give 2/5 = 0.4, exactly the threshold, and the
        // assertion below shows that equality already marks the client unavailable.
        strategy.recordException(1);
        strategy.recordException(1);
        strategy.computeStatus();
        assertFalse(strategy.getAvailable());
    }

    @Test
    void observersOfUnregisteredClientAreRejected() {
        ClientAvailabilityServiceImpl service = new ClientAvailabilityServiceImpl(60000);
        // Registering an observer under an id that has no strategy throws, and an unknown id reads
        // as unavailable rather than failing.
        assertThrows(RuntimeException.class, () -> service.registerObserverList(List.of(observer("nobody", List.of()))));
        assertFalse(service.getAvailable("nobody"));
        service.shutdown();
    }
}

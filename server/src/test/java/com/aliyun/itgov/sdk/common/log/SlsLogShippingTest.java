/*
 * Checks the SDK's log shipping end to end against LogStoreStandIn, which the client reaches as
 * its HTTP proxy. Records logged through a factory-made logger arrive as PutLogs calls that carry
 * level, SDK version, log type, throwable and call site. The reporter thread stops when
 * interrupted, and a config with an empty project name is refused at init.
 */
package com.aliyun.itgov.sdk.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.itgov.sdk.common.log.impl.DefaultSlsLogSender;
import com.aliyun.itgov.sdk.common.log.impl.SlsLogReporterImpl;
import com.aliyun.itgov.sdk.common.log.service.SlsLogger;
import com.aliyun.openservices.log.Client;
import com.aliyun.openservices.log.exception.LogException;
import com.aliyun.openservices.log.http.client.ClientConfiguration;
import com.veldevel.stubs.logstore.LogStoreStandIn;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SlsLogShippingTest {

    private static final String STORE = DefaultSlsLogSender.RAM_SDK_SLS_RELATED_DETAIL_LOG_STORE;

    /**
     * The SDK Client takes a host name without port and addresses "<project>.<endpoint>" on port 80, a
     * name that does not resolve here, so it reaches the stand-in on this machine as its HTTP proxy.
     */
    private static Client clientFor(LogStoreStandIn store) {
        ClientConfiguration cfg = new ClientConfiguration();
        cfg.setProxyHost(store.getHost());
        cfg.setProxyPort(store.getPort());
        // The host and keys are fixed test values; the first test reads the access key id back
        // from the request that was received.
        return new Client("localhost", "test-ak", "test-sk", cfg);
    }

    @Test
    void loggedRecordsArePutToTheLogStore() throws Exception {
        // Port 0 lets the system pick a free port, and try-with-resources closes the server after
        // each test.
        try (LogStoreStandIn store = new LogStoreStandIn("127.0.0.1", 0).start()) {
            SlsLoggerFactory factory = new SlsLoggerFactory();
            // The factory is initialised with a reporter that wraps the sender and with version
            // "1.2.3", which reappears as sdkVersion on every record.
            factory.init(new SlsLogReporterImpl(new DefaultSlsLogSender(clientFor(store), "ocp-sdk", STORE), 100, 200), "1.2.3");
            SlsLogger logger = factory.getLogger(SlsLogShippingTest.class);

            assertTrue(logger.info("started"));
            assertTrue(logger.log("quota checked", "audit"));
            assertTrue(logger.error("call failed", new IllegalStateException("boom")));
            // debug is below the logger's minimum level and returns false, so only three records
            // are expected downstream.
            assertFalse(logger.debug("below the minimum level"));

            // Shipping runs on the reporter, so the test waits up to ten seconds for three records
            // to arrive before it shuts the factory down.
            List<Map<String, String>> logs = store.awaitLogs(STORE, 3, Duration.ofSeconds(10));
            factory.shutdown();

            // Records are keyed by their log text so the checks do not depend on arrival order;
            // toMap would throw if two records shared a text.
            Map<String, Map<String, String>> byLog = logs.stream().collect(Collectors.toMap(l -> l.get("log"), l -> l));
            assertEquals(3, byLog.size(), logs.toString());
            assertEquals("INFO", byLog.get("started").get("level"));
            assertEquals("1.2.3", byLog.get("started").get("sdkVersion"));
            assertEquals("INFO", byLog.get("quota checked").get("level"));
            assertEquals("audit", byLog.get("quota checked").get("logType"));
            assertEquals("ERROR", byLog.get("call failed").get("level"));
            assertTrue(byLog.get("call failed").get("throwable").contains("IllegalStateException: boom"));
            assertTrue(byLog.get("started").get("location").contains("loggedRecordsArePutToTheLogStore"));
            LogStoreStandIn.PutLogsCall call = store.received().get(0);
            assertEquals("ocp-sdk", call.project());
            assertEquals("test-ak", call.accessKeyId());
        }
    }

    @Test
    void anInterruptEndsTheReporter() throws Exception {
        try (LogStoreStandIn store = new LogStoreStandIn("127.0.0.1", 0).start()) {
            Thread worker = new Thread(new SlsLogReporterImpl(
                    new DefaultSlsLogSender(clientFor(store), "ocp-sdk", STORE), 100, 200));
            worker.start();
            // The sleep lets the reporter start running before the interrupt, and join waits up to
            // five seconds for it to exit.
            Thread.sleep(200);
            worker.interrupt();
            worker.join(5000);
            assertFalse(worker.isAlive());
        }
    }

    @Test
    void incompleteConfigIsRejected() {
        SlsLoggerConfig config = new SlsLoggerConfig();
        config.setSlsAccessKeyId("ak");
        config.setSlsAccessKeySecret("sk");
        // Every other field is filled, so the empty project name alone makes init throw
        // LogException.
        config.setSlsLogProjectName("");
        config.setSlsLogStoreName("store");
        config.setEndpointList(List.of("127.0.0.1:1"));
        assertThrows(LogException.class, () -> new SlsLoggerFactory().init(config, "1"));
    }
}

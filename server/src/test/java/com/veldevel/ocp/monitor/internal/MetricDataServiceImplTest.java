/*
 * Checks that metric lines published per second through MetricDataServiceImpl come back from
 * queryMetricsWithLabel filtered by a label, grouped by server IP, averaged within each time step
 * and then summed across the series of a group. Each test builds its own connection to a local
 * MariaDB, runs the metric schema script and deletes the rows of its one metric name before and
 * after the test, so rows of other metrics are never touched.
 */
package com.veldevel.ocp.monitor.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.OcpPrometheusLabel;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

class MetricDataServiceImplTest {

    /**
     * The unusual metric name limits both the cleanup delete and the query to rows this test
     * writes.
     */
    private static final String METRIC = "zz_test_cpu_percent";

    /**
     * Base time in epoch seconds; every publish and both ends of the query window are offsets from
     * it.
     */
    private static final long T0 = 1_800_000_000L;

    private JdbcTemplate jdbcTemplate;

    private MetricDataServiceImpl service;

    @BeforeEach
    void setUp() {
        DriverManagerDataSource dataSource =
                new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/monitordb", "ocp", "ocp");
        // The script is applied before every test, so the table exists before cleanUp deletes from
        // it.
        new ResourceDatabasePopulator(new ClassPathResource("schema/monitordb/050-metric.sql")).execute(dataSource);
        jdbcTemplate = new JdbcTemplate(dataSource);
        // cleanUp also runs here, not only after each test, so rows left by an aborted run cannot
        // change the sums asserted below.
        cleanUp();
        service = new MetricDataServiceImpl(jdbcTemplate);
    }

    @AfterEach
    void cleanUp() {
        jdbcTemplate.update("DELETE FROM ocp_metric_data WHERE metric_name = ?", METRIC);
    }

    @Test
    void seriesAreFilteredByLabelsAveragedPerStepAndSummedPerGroup() {
        // Five series: for cluster c1, ip .1 has tenant 1001 (10 and 20) and tenant 1002 (5), and
        // ip .2 has tenant 1001 (7); the single c2 row (100) must be filtered out.
        publish("c1", "127.0.0.1", "1001", T0, 10);
        publish("c1", "127.0.0.1", "1001", T0 + 30, 20);
        publish("c1", "127.0.0.1", "1002", T0 + 10, 5);
        publish("c1", "127.0.0.2", "1001", T0, 7);
        publish("c2", "127.0.0.1", "1001", T0, 100);

        // Window T0..T0+59 with a 60-second interval and minimum step gives exactly one step, at
        // T0. The label value is given as C1 while the rows carry c1, and the expected sum shows
        // that the c1 rows matched and the c2 row did not.
        List<TopMetricValues> result = service.queryMetricsWithLabel(MetricQueryParams.builder()
                .startTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(T0), ZoneOffset.UTC))
                .endTime(OffsetDateTime.ofInstant(Instant.ofEpochSecond(T0 + 59), ZoneOffset.UTC))
                .metrics(Collections.singletonList(METRIC))
                .groupBy(Arrays.asList("svr_ip"))
                .prometheusLabels(Collections.singletonList(new OcpPrometheusLabel("ob_cluster_name", "C1")))
                .interval(60L).minStep(60L)
                .build());

        assertEquals(2, result.size());
        TopMetricValues first = result.stream().filter(r -> "127.0.0.1".equals(r.get("svr_ip"))).findFirst()
                .orElseThrow();
        List<MetricValues> data = first.getData();
        assertEquals(1, data.size());
        assertEquals(T0, data.get(0).getTimestamp());
        // tenant 1001 averages 10 and 20, tenant 1002 adds 5
        assertEquals(20.0, data.get(0).get(METRIC), 1e-9);
    }

    private void publish(String cluster, String ip, String tenant, long ts, double value) {
        service.publishSecond(new MetricLine(METRIC, new MetricLabels().addLabel("app", "ob")
                .addLabel("ob_cluster_name", cluster).addLabel("svr_ip", ip).addLabel("ob_tenant_id", tenant),
                value, ts));
    }
}

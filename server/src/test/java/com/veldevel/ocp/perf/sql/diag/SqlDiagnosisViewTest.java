/*
 * Builds SqlDiagnosisEntity rows with fixed counters and turns them into SqlDiagnosis and
 * SqlDiagnosisAggregation views. It checks the converted numbers, the risk level, the order of
 * types and the texts rendered from the i18n/messages bundle. The rendering tests set Locale.ROOT
 * on LocaleContextHolder first, because the texts follow the current thread's locale.
 */
package com.veldevel.ocp.perf.sql.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.ocp.core.i18n.I18nServiceImpl;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.enums.SqlRiskLevel;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosisAggregation;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Stored diagnosis rows rendered as API views, with the i18n texts of the platform bundle.
 */
class SqlDiagnosisViewTest {

    private static final SqlStatDataContext CONTEXT = SqlStatDataContext.builder().clusterId(3L).tenantId(4L).build();

    /**
     * Four executions with 10,000 µs of CPU, 20,000 µs elapsed, 8,000 µs of DB time and 400 µs of
     * plan time; the per-execution averages asserted below derive from these.
     */
    private static SqlDiagnosisEntity entity(String diagType, String diagParam) {
        return SqlDiagnosisEntity.builder().obClusterId(1L).clusterName("c1").obTenantId(1001L).obDbId(500001L)
                .dbName("db1").userName("u1").sqlId("SQL1").diagType(diagType).diagParam(diagParam).execs(4L)
                .cpuTimeUs(10_000L).elapsedTimeUs(20_000L).dbTimeUs(8_000L).getPlanTimeUs(400L)
                .lastExecuteTime(1_700_000_000_000_000L).beginIntervalTime(1_700_000_000_000_000L)
                .endIntervalTime(1_700_000_300_000_000L).build();
    }

    /**
     * setAlwaysUseMessageFormat applies MessageFormat parsing even to messages without arguments,
     * and turning off the system-locale fallback makes a locale without its own file resolve to
     * the base bundle rather than to the JVM's default locale.
     */
    private static I18nServiceImpl i18n() {
        ResourceBundleMessageSource source = new ResourceBundleMessageSource();
        source.setBasename("i18n/messages");
        source.setDefaultEncoding("UTF-8");
        source.setAlwaysUseMessageFormat(true);
        source.setFallbackToSystemLocale(false);
        return new I18nServiceImpl(source);
    }

    @Test
    void diagnosisView_averagesInMsUtcTimesRiskAndDescription() {
        SqlDiagnosis view = SqlDiagnosis.from(CONTEXT, entity("PERFORMANCE_DEGRADATION",
                "{\"histAvgCpuTime\":0.5,\"curAvgCpuTime\":2.5,\"timeUnit\":\"HOURS\",\"compareTime\":1}"));

        // Averages in ms: CPU 10,000 / 4 = 2,500 µs = 2.5; elapsed 20,000 / 4 = 5.0; elapsed sum
        // 20,000 µs = 20.0; plan 400 / 4 = 100 µs = 0.1.
        assertEquals(2.5, view.getAvgCpuTime());
        assertEquals(5.0, view.getAvgElapsedTime());
        assertEquals(20.0, view.getSumElapsedTime());
        assertEquals(0.1, view.getAvgGetPlanTime());
        assertEquals(SqlRiskLevel.MEDIUM, view.getRiskLevel());
        assertEquals(OffsetDateTime.of(2023, 11, 14, 22, 13, 20, 0, ZoneOffset.UTC), view.getBeginIntervalTime());
        // The JSON diagParam is parsed into the degradation details, which give back
        // histAvgCpuTime 0.5.
        assertEquals(0.5, view.getPerformanceDegradation().getHistAvgCpuTime());

        LocaleContextHolder.setLocale(Locale.ROOT);
        I18nServiceImpl i18n = i18n();
        assertEquals("The average CPU time rose from 0.5 ms to 2.5 ms.",
                view.getDiagType().buildDescription(i18n, view));
        assertEquals("Performance degradation", i18n.i18n(view.getDiagType().getI18nTitleKey()));
    }

    @Test
    void ineffectiveHintDescription_listsHintAndPlanIndexes() {
        SqlDiagnosis view = SqlDiagnosis.from(CONTEXT, entity("INEFFECTIVE_HINT",
                "{\"hintIndexes\":[{\"tableName\":\"t1\",\"indexName\":\"idx_a\"}],\"planIndexes\":[]}"));

        LocaleContextHolder.setLocale(Locale.ROOT);
        // With an empty planIndexes array, the expected text shows null for the plan's indexes.
        assertEquals("The hint asks for indexes [t1.idx_a], but the plan uses null.",
                SqlDiagnoseType.INEFFECTIVE_HINT.buildDescription(i18n(), view));
    }

    @Test
    void aggregationView_keepsKnownTypesRiskiestFirst() {
        SqlDiagnosisAggregation view = SqlDiagnosisAggregation.from(CONTEXT,
                entity("EXECUTION_SPIKE,UNKNOWN_TYPE,INEFFECTIVE_HINT,EXECUTION_SPIKE", null));

        // The unknown type is dropped, the repeated EXECUTION_SPIKE appears once, and
        // INEFFECTIVE_HINT comes first as the riskier type, which also sets the HIGH level.
        assertEquals(List.of("INEFFECTIVE_HINT", "EXECUTION_SPIKE"), view.getDiagTypes());
        assertEquals(SqlRiskLevel.HIGH, view.getRiskLevel());
        assertEquals(2.5, view.getAvgCpuTime());
        // DB time of 8,000 µs over 4 executions is 2,000 µs, or 2.0 ms.
        assertEquals(2.0, view.getAvgDbTime());
    }

    @Test
    void checkTime_isTheBatchWindow() {
        // Batch 28,333,333 of a 60,000,000 µs interval starts at 28,333,333 × 60 = 1,699,999,980 s
        // and ends 60 s later; replace strips the milliseconds from the formatted times.
        assertEquals("2023-11-14T22:13:00Z - 2023-11-14T22:14:00Z",
                SqlDiagnoseType.EXECUTION_SPIKE.getCheckTime(28_333_333L, 60_000_000L).replace(".000", ""));
        // An unknown name is expected to give null rather than throw.
        assertNull(SqlDiagnoseType.from("NO_SUCH_TYPE"));
    }
}

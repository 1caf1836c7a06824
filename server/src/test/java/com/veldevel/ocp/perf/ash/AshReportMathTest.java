/*
 * Checks the arithmetic of the ASH report models and helpers without a database. Mocked SQL audit
 * summaries are fed to LoadProfile and TopSql, and the test compares the ratios and average active
 * sessions they derive against hand-worked numbers. It also checks WorkloadUtils on its null,
 * clipping, JSON and invalid-key cases.
 */
package com.veldevel.ocp.perf.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.veldevel.ocp.perf.ash.model.GenerateAshReportContext;
import com.veldevel.ocp.perf.ash.model.LoadProfile;
import com.veldevel.ocp.perf.ash.model.SqlTypeStat;
import com.veldevel.ocp.perf.ash.model.TopSql;
import com.veldevel.ocp.perf.ash.utils.WorkloadUtils;
import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AshReportMathTest {

    /**
     * The expected ratios below show that the code under test treats these sums as milliseconds:
     * an elapsed sum of 6 counts as 6,000 against summary totals in microseconds.
     */
    private static SqlAuditStatSummary sql(String sqlId, double elapsedMs, double waitMs) {
        SqlAuditStatSummary s = mock(SqlAuditStatSummary.class);
        when(s.getSumElapsedTime()).thenReturn(elapsedMs);
        when(s.getSumWaitTime()).thenReturn(waitMs);
        when(s.getSqlId()).thenReturn(sqlId);
        when(s.getSqlTextShort()).thenReturn("select " + sqlId);
        return s;
    }

    @Test
    void loadProfileKeepsTopFiveTypesByActivity() {
        // Insertion order runs TYPE1 to TYPE6, rising in activity. The expected TYPE6 to TYPE2
        // list therefore proves a descending sort, and the top-five cut drops TYPE1.
        Map<String, List<SqlAuditStatSummary>> byType = new LinkedHashMap<>();
        for (int i = 1; i <= 6; i++) {
            byType.put("TYPE" + i, Collections.singletonList(sql("s" + i, i, 0)));
        }
        // 21,000 is the sum of all six types: (1+2+3+4+5+6) × 1,000.
        SqlAuditStatSummaryEntity summary = SqlAuditStatSummaryEntity.builder().elapsedTimeUs(21_000L).build();
        LoadProfile profile = LoadProfile.of(new GenerateAshReportContext(0L, 1_000_000L), summary, byType);

        List<String> types = profile.getSqlTypeStats().stream().map(SqlTypeStat::getSqlType)
                .collect(Collectors.toList());
        assertEquals(List.of("TYPE6", "TYPE5", "TYPE4", "TYPE3", "TYPE2"), types);
        SqlTypeStat top = profile.getSqlTypeStats().get(0);
        // TYPE6: 6,000 × 100 / 21,000 ≈ 28.57 percent of total elapsed time.
        assertEquals(6_000D * 100 / 21_000, top.getActivityRatio(), 1e-9);
        // 6,000 over the 1,000,000-long window of the context gives 0.006.
        assertEquals(0.006, top.getAvgActiveSession(), 1e-9);

        // A zero total gives a ratio of 0 rather than a division by zero.
        SqlAuditStatSummaryEntity idle = SqlAuditStatSummaryEntity.builder().elapsedTimeUs(0L).build();
        assertEquals(0D, LoadProfile.of(new GenerateAshReportContext(0L, 1_000_000L), idle, byType)
                .getSqlTypeStats().get(0).getActivityRatio());
    }

    @Test
    void topSqlRatiosAgainstSummaryTotals() {
        SqlAuditStatSummaryEntity summary = SqlAuditStatSummaryEntity.builder().elapsedTimeUs(10_000L)
                .totalWaitTimeUs(4_000L).build();
        List<SqlAuditStatSummary> stats = new ArrayList<>(List.of(sql("a", 5, 1)));
        // The third argument is the window length used for the average active session.
        TopSql.SqlStatWithEvent stat = TopSql.of(summary, stats, 1_000_000L).getTopSqlByEvent().get(0);
        // Elapsed 5 → 5,000 / 10,000 = 50%; wait 1 → 1,000 / 4,000 = 25%; 5,000 / 1,000,000 =
        // 0.005 sessions.
        assertEquals(50D, stat.getElapsedTimeRatio(), 1e-9);
        assertEquals(25D, stat.getEventTimeRatio(), 1e-9);
        assertEquals(0.005, stat.getAvgActiveSession(), 1e-9);
        assertEquals("select a", stat.getSqlText());
    }

    @Test
    void workloadUtils() throws Exception {
        assertNull(WorkloadUtils.safeUsToUtc(null));
        // 1,000,000 microseconds comes back as exactly one epoch second.
        assertEquals(1_000_000L, WorkloadUtils.safeUsToUtc(1_000_000L).toEpochSecond() * 1_000_000L);
        assertEquals("abc", WorkloadUtils.safeSubstring("abcdef", 0, 3));
        // An end index past the string's length is clipped to the length instead of throwing.
        assertEquals("abcdef", WorkloadUtils.safeSubstring("abcdef", 0, 10));
        // Wraps the map's JSON under the quoted key, with no outer braces.
        assertEquals("\"sql\":{\"a\":1}", WorkloadUtils.buildReportContent(Map.of("a", 1), "sql"));
        // An empty key is rejected.
        assertThrows(IllegalArgumentException.class, () -> WorkloadUtils.buildReportContent(Map.of(), ""));
    }
}

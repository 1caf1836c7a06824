/*
 * Builds top SQL rows from audit statistics. of() maps each per-SQL summary to a SqlStatWithEvent,
 * using the overall summary's elapsed and wait totals and the query interval as denominators.
 */
package com.veldevel.ocp.perf.ash.model;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopSql {

    private List<SqlStatWithEvent> topSqlByEvent;

    public static TopSql of(SqlAuditStatSummaryEntity summary, List<SqlAuditStatSummary> sqlStats,
            Long queryIntervalUs) {
        List<SqlStatWithEvent> stats = sqlStats.stream().map(s -> {
            // The factor 1000 puts the per-SQL sums on the microsecond scale of the totals. For
            // example, sumElapsedTime 50 with elapsedTimeUs 100000 gives 50*100*1000/100000 = 50
            // percent, and sumElapsedTime 2000 over a 1000000 µs interval gives 2.0 average active
            // sessions.
            return SqlStatWithEvent.builder()
                    .elapsedTimeRatio(s.getSumElapsedTime() * 100D * 1000D / summary.getElapsedTimeUs()).eventTimeRatio(
                            s.getSumWaitTime() * 100D * 1000D / summary.getTotalWaitTimeUs())
                    .sqlId(s.getSqlId()).sqlText(s.getSqlTextShort())
                    .avgActiveSession(s.getSumElapsedTime() * 1000D / queryIntervalUs).build();
        }).collect(Collectors.toList());
        // Rows keep the order of sqlStats, and nothing here sorts them.
        return new TopSql(stats);
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SqlStatWithEvent {

        private String sqlId;
        private Double elapsedTimeRatio;
        private Double eventTimeRatio;
        public Double avgActiveSession;
        private String sqlText;

    }
}

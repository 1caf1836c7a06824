/*
 * Builds a per-SQL-type load breakdown from grouped audit stats. For each type, its summed elapsed
 * time becomes a share of the summary total and an average over the report window. The result
 * keeps only the five types with the largest shares.
 */
package com.veldevel.ocp.perf.ash.model;

import com.veldevel.ocp.perf.sql.diag.entity.SqlAuditStatSummaryEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatBase;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LoadProfile {

    private List<SqlTypeStat> sqlTypeStats;

    public static LoadProfile of(GenerateAshReportContext context, SqlAuditStatSummaryEntity summary,
                                 Map<String, List<SqlAuditStatSummary>> statsMap) {
        // 统计每种语句的耗时
        List<SqlTypeStat> sqlTypeStats = new ArrayList<>();
        // Each map key becomes one row, and distinctSqlIds is simply the size of that key's list.
        statsMap.forEach((type, stats) -> {
            double elapsedTimeUs = stats.stream().mapToDouble(SqlAuditStatBase::getSumElapsedTime).sum() * 1000;
            // activityRatio is a percentage of the summary's elapsed time: a scaled total of 2000
            // against 8000 gives 25, and a zero summary gives 0 instead of dividing.
            // avgActiveSession divides the same total by endTimeUs minus beginTimeUs.
            sqlTypeStats.add(
                    SqlTypeStat.builder().sqlType(type).distinctSqlIds((long) stats.size())
                            .activityRatio(summary.getElapsedTimeUs() == 0 ? 0
                                    : elapsedTimeUs * 100 / summary.getElapsedTimeUs()).avgActiveSession(
                                    elapsedTimeUs / (context.endTimeUs - context.beginTimeUs)).build());
        });

        // 取前5
        return new LoadProfile(
                sqlTypeStats.stream()
                        .sorted(Comparator.comparingDouble(SqlTypeStat::getActivityRatio).reversed()).limit(5)
                        .collect(Collectors.toList()));
    }

}

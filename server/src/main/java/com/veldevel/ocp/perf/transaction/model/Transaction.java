/*
 * Extends TransactionBase with per-transaction aggregates: the databases, tables and OBServers it
 * touched, its SQL count and CPU time, and the SQL samples holding the maxima. Lombok supplies
 * accessors and both constructors; equals and hashCode compare only this class's fields, ignoring
 * those of TransactionBase.
 */
package com.veldevel.ocp.perf.transaction.model;

import com.veldevel.ocp.perf.sql.model.SqlAuditSample;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class Transaction extends TransactionBase {

    /**
     * Through the no-arg constructor the lists start empty and the counters at zero, so values can
     * be added without null checks; sqlAuditSamples and the max fields stay null until set.
     */
    @Schema(description = "涉及的数据库")
    private List<String> databaseList = new ArrayList<>();

    @Schema(description = "涉及的表")
    private List<String> tableList = new ArrayList<>();

    @Schema(description = "涉及的OBSERVER")
    private List<String> serverList = new ArrayList<>();

    @Schema(description = "已执行SQL数目")
    private Long executedSqlCount = 0L;

    @Schema(description = "已消耗的CPU时间")
    private Double elapsedCpuTimeMs = 0D;

    @Schema(description = "耗时最长的SQL")
    private SqlAuditSample maxElapsedTimeSql;

    @Schema(description = "影响行数最多的SQL")
    private SqlAuditSample maxAffectedRowsSql;

    @Schema(description = "日志量最大的参与者，耗时最长的参与者")
    private String maxLogSizeParticipant;

    @Schema(description = "已执行的SQL详情")
    private List<SqlAuditSample> sqlAuditSamples;
}

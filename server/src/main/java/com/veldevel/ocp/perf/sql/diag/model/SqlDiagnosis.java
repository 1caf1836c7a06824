/*
 * Carries one SQL diagnosis result for the front end: the SQL's identity, its execution
 * statistics, the diagnosis type and the scan window, plus nested parameter classes, one per kind
 * of diagnosis. from() builds an instance from a stored SqlDiagnosisEntity and the
 * SqlStatDataContext, turning microsecond counters into per-execution averages and sums and
 * microsecond timestamps into UTC times. It then resolves the diagnosis type by name and hands the
 * stored parameter text to that type, which fills the matching parameter field on this object.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.model.PlanOperationSummery;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;
import com.veldevel.ocp.service.ob.database.model.Column;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Equality and hashCode cover only the fields declared here, because callSuper is false, so two
 * results that differ only in inherited statistics are equal. toString does include the superclass
 * fields.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@Schema(description = "返回给前端的诊断结果")
public class SqlDiagnosis extends SqlDiagnosisBase {

    /**
     * clusterName comes from the entity in from(), while clusterId and tenantId come from the
     * context.
     */
    private String clusterName;
    private Long obClusterId;
    private Long clusterId;
    private String tenantName;
    private Long tenantId;

    @Schema(description = "Sql 文本")
    private String sqlText;

    @Schema(description = "诊断类型")
    private SqlDiagnoseType diagType;

    @Schema(description = "诊断任务扫描时间段开始时间")
    private OffsetDateTime beginIntervalTime;

    @Schema(description = "诊断任务扫描时间段结束时间")
    private OffsetDateTime endIntervalTime;

    @Schema(description = "诊断标题")
    private String title;

    @Schema(description = "诊断描述")
    private String diagnosis;

    @Schema(description = "诊断建议")
    private String suggestion;

    @Schema(description = "Hint 未生效的诊断参数")
    private IneffectiveHint ineffectiveHint;

    @Schema(description = "全表扫描有索引未走的诊断参数")
    private TableScanIndexNotUsed tableScanIndexNotUsed;

    @Schema(description = "全表扫描有无索引可走的诊断参数")
    private TableScanIndexNotExists tableScanIndexNotExists;

    @Schema(description = "走索引性能较差的诊断参数")
    private AwfulPerformanceIndexUsed awfulPerformanceIndexUsed;

    @Schema(description = "性能下降的诊断参数")
    private PerformanceDegradation performanceDegradation;

    @Schema(description = "执行次数突刺的诊断参数")
    private ExecutionSpike executionSpike;

    @Schema(description = "热点行锁的诊断参数")
    private RowLockContentionHigh rowLockContentionHigh;

    @Schema(description = "CPU 时间占比过高的诊断参数")
    private CpuTimeProportionHigh cpuTimeProportionHigh;

    @Schema(description = "执行计划变化且性能下降的诊断参数")
    private PerformanceDegradationAfterPlanChanged performanceDegradationAfterPlanChanged;

    @Schema
    private DmlWithUnnecessaryPartition dmlWithUnnecessaryPartition;

    @Schema(description = "Sql 涉及的表名")
    private List<String> tables;

    /**
     * Each per-execution average divides the entity total by getExecs() through
     * SqlStatUtils.avgUsTime. Each sum goes through usToMsRound2 without the execution count. The
     * entity's diagType must exactly match the name of a SqlDiagnoseType constant: Enum.valueOf
     * throws IllegalArgumentException for an unknown name and NullPointerException for null, and
     * then no result is returned.
     */
    public static SqlDiagnosis from(SqlStatDataContext context, SqlDiagnosisEntity entity) {
        SqlDiagnosis sqlDiagnosis = new SqlDiagnosis();
        sqlDiagnosis.setClusterId(context.getClusterId());
        sqlDiagnosis.setTenantId(context.getTenantId());
        sqlDiagnosis.setAvgCpuTime(SqlStatUtils.avgUsTime(entity.getCpuTimeUs(), entity.getExecs()));
        sqlDiagnosis.setAvgElapsedTime(SqlStatUtils.avgUsTime(entity.getElapsedTimeUs(), entity.getExecs()));
        sqlDiagnosis.setSumElapsedTime(SqlStatUtils.usToMsRound2(entity.getElapsedTimeUs()));
        sqlDiagnosis.setAvgDbTime(SqlStatUtils.avgUsTime(entity.getDbTimeUs(), entity.getExecs()));
        sqlDiagnosis.setSumDbTime(SqlStatUtils.usToMsRound2(entity.getDbTimeUs()));
        sqlDiagnosis.setDbName(entity.getDbName());
        sqlDiagnosis.setObDbId(entity.getObDbId());
        sqlDiagnosis.setUserName(entity.getUserName());
        // The enum is resolved once and reused below for both the stored type and the risk level.
        SqlDiagnoseType sqlDiagnoseType = SqlDiagnoseType.valueOf(entity.getDiagType());
        sqlDiagnosis.setDiagType(sqlDiagnoseType);
        sqlDiagnosis.setExecutions(entity.getExecs());
        sqlDiagnosis.setClusterName(entity.getClusterName());
        // This has to come after setDiagType, because getDiagType() would otherwise return null
        // and throw. The enum receives this object and the raw parameter text, and decides which
        // nested parameter field to populate.
        sqlDiagnosis.getDiagType().setDiagParam(sqlDiagnosis, entity.getDiagParam());
        // The risk level is fixed by the diagnosis type, not read from the entity.
        sqlDiagnosis.setRiskLevel(sqlDiagnoseType.getRiskLevel());
        // The entity keeps times as microsecond values, and these are converted to OffsetDateTime
        // through TimeUtils.usToUtc. The same conversion is used for the interval bounds below.
        sqlDiagnosis.setLastExecutedTime(TimeUtils.usToUtc(entity.getLastExecuteTime()));
        sqlDiagnosis.setAvgGetPlanTime(SqlStatUtils.avgUsTime(entity.getGetPlanTimeUs(), entity.getExecs()));
        sqlDiagnosis.setBeginIntervalTime(TimeUtils.usToUtc(entity.getBeginIntervalTime()));
        sqlDiagnosis.setEndIntervalTime(TimeUtils.usToUtc(entity.getEndIntervalTime()));
        sqlDiagnosis.setSqlId(entity.getSqlId());
        return sqlDiagnosis;
    }

    /**
     * Holds both index lists so the indexes named in the hint can be compared with those the plan
     * actually used.
     */
    @Data
    public static class IneffectiveHint {

        @Schema(description = "执行计划走的索引")
        private List<TableIndex> planIndexes;

        @Schema(description = "Hint 指定的索引")
        private List<TableIndex> hintIndexes;
    }

    /**
     * Pairs indexes that exist on the table with the columns the query touches, to show which
     * index could have served the full scan.
     */
    @Data
    public static class TableScanIndexNotUsed {

        @Schema(description = "可用索引")
        private List<TableIndex> validIndexes;

        @Schema(description = "查询用到的列")
        private List<Column> queryColumns;

    }

    /**
     * Same shape as TableScanIndexNotUsed, plus the average CPU time in milliseconds.
     */
    @Data
    public static class TableScanIndexNotExists {

        @Schema(description = "平均 CPU 时间，单位：毫秒")
        private Double avgCpuTime;

        @Schema(description = "可用索引")
        private List<TableIndex> validIndexes;

        @Schema(description = "查询用到的列")
        private List<Column> queryColumns;

    }

    /**
     * Lists the indexes that were hit, next to the query columns, for an index access that still
     * performed badly.
     */
    @Data
    public static class AwfulPerformanceIndexUsed {

        @Schema(description = "命中的索引")
        private List<TableIndex> hitIndexes;

        @Schema(description = "查询用到的列")
        private List<Column> queryColumns;

    }

    /**
     * Each current value has a historical counterpart, so CPU time, response time and execution
     * rate can be compared pairwise. timeUnit and compareTime together give the span of the
     * comparison; for example, compareTime 7 with TimeUnit.DAYS means seven days. The baseline
     * start and end give the historical window.
     */
    @Data
    public static class PerformanceDegradation {

        @Schema(description = "当前平均 CPU 时间，单位：毫秒")
        private Double curAvgCpuTime;

        @Schema(description = "当前平均响应时间，单位：毫秒")
        private Double curAvgElapsedTime;

        @Schema(description = "当前执行频率")
        private Double curExecPs;

        @Schema(description = "历史平均 CPU 时间，单位：毫秒")
        private Double histAvgCpuTime;

        @Schema(description = "历史平均响应时间，单位：毫秒")
        private Double histAvgElapsedTime;

        @Schema(description = "历史执行频率")
        private Double histExecPs;

        @Schema(description = "比较的时间粒度")
        private TimeUnit timeUnit;

        @Schema(description = "比较的时间长度")
        private Long compareTime;

        @Schema(description = "基线开始时间")
        private OffsetDateTime baselineStartTime;

        @Schema(description = "基线结束时间")
        private OffsetDateTime baselineEndTime;

    }

    /**
     * The averages are in milliseconds and describe a single window, which is identified by
     * batchTime and batchSize.
     */
    @Data
    public static class RowLockContentionHigh {

        @Schema(description = "平均 CPU 时间，单位：毫秒")
        private Double avgCpuTime;

        @Schema(description = "平均响应时间，单位：毫秒")
        private Double avgElapsedTime;

        /**
         * Per its description, this is the window index: a begin time of 1200 seconds with the
         * default batchSize of 60 gives window 20.
         */
        @Schema(description = "比较的窗口，beginIntervalTime / batchSize")
        private Long batchTime;

        @Schema(description = "比较的窗口大小，默认为60秒")
        private Long batchSize;

    }

    /**
     * Carries the historical mean and standard deviation of the execution rate, so a reader can
     * tell how far the current rate lies from history. For example, a mean of 10, a deviation of 2
     * and a current rate of 20 put the current rate five deviations above the mean.
     */
    @Data
    public static class ExecutionSpike {

        @Schema(description = "当前平均 CPU 时间，单位：毫秒")
        private Double curAvgCpuTime;

        @Schema(description = "当前执行频率的均值")
        private Double curAvgExecPs;

        @Schema(description = "历史平均 CPU 时间，单位：毫秒")
        private Double histAvgCpuTime;

        @Schema(description = "历史执行频率的均值")
        private Double histAvgExecPs;

        @Schema(description = "历史执行频率的标准差")
        private Double histStdExecPs;

        @Schema(description = "比较的窗口，beginIntervalTime / batchSize")
        private Long batchTime;

        @Schema(description = "比较的窗口大小，默认为60秒")
        private Long batchSize;

    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CpuTimeProportionHigh {

        @Schema(description = "总执行次数")
        private Long sumExecutions;

        @Schema(description = "平均CPU时间")
        private Double avgCpuTime;

        @Schema(description = "CPU 时间占比")
        private Double cpuTimeProportion;

        @Schema(description = "比较的窗口，beginIntervalTime / batchSize")
        private Long batchTime;

        @Schema(description = "比较的窗口大小，默认为60秒")
        private Long batchSize;

        /**
         * startTime and endTime bound the window this proportion was measured over.
         */
        private OffsetDateTime startTime;

        private OffsetDateTime endTime;

    }

    /**
     * Puts the current and historical plans side by side: their operation summaries, hash, union
     * hash, UID and first load time. The CPU time and execution rate of each plan show the
     * slowdown that followed the change.
     */
    @Data
    public static class PerformanceDegradationAfterPlanChanged {

        @Schema(description = "当前的执行计划")
        private List<PlanOperationSummery> curPlanExplain;

        @Schema(description = "历史执行计划")
        private List<PlanOperationSummery> histPlanExplain;

        @Schema(description = "当前PlanHash")
        private Long curPlanHash;

        @Schema(description = "当前 PlanUnionHash")
        private String curPlanUnionHash;

        @Schema(description = "当前计划的生成时间")
        private OffsetDateTime firstLoadTimeOfCurPlan;

        @Schema(description = "历史计划的生成时间")
        private OffsetDateTime firstLoadTimeOfHistPlan;

        @Schema(description = "历史 PlanHash")
        private Long histPlanHash;

        @Schema(description = "历史 PlanUnionHash")
        private String histPlanUnionHash;

        @Schema(description = "当前平均 CPU 时间，单位：毫秒")
        private Double curAvgCpuTime;

        @Schema(description = "当前每秒执行次数")
        private Double curExecPs;

        @Schema(description = "历史平均 CPU 时间，单位：毫秒")
        private Double histAvgCpuTime;

        @Schema(description = "历史每秒执行次数")
        private Double histExecPs;

        @Schema(description = "当前 Plan UID")
        private String curPlanUid;

        @Schema(description = "历史 Plan UID")
        private String histPlanUid;

        /**
         * Returns curPlanHash rendered by SqlStatUtils.toUnsignedBingIntString. The signed Long
         * field stays as it is.
         */
        public String getUnsignedCurPlanHash() {
            return SqlStatUtils.toUnsignedBingIntString(curPlanHash);
        }

        /**
         * Does the same for histPlanHash, so both hashes are shown in one form.
         */
        public String getUnsignedHistPlanHash() {
            return SqlStatUtils.toUnsignedBingIntString(histPlanHash);
        }
    }

    /**
     * Relates the average number of affected rows per DML execution to the average number of
     * partitions each execution touched.
     */
    @Data
    public static class DmlWithUnnecessaryPartition {

        @Schema(description = "平均每次影响行数")
        private Double avgAffectedRows;

        @Schema(description = "平均每次访问分区数")
        private Double avgPartitionCount;

    }

}

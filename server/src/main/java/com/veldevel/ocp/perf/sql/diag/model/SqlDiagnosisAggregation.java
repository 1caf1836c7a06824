/*
 * Builds one row of the SQL diagnosis entry page from a stat context, which supplies the cluster
 * and tenant ids, and a stored diagnosis entity, which supplies everything else. Microsecond
 * counters become per-execution averages and millisecond totals through SqlStatUtils. The
 * comma-separated diagType becomes a deduplicated list of type names ordered by risk, and the
 * riskiest of them sets the row's risk level. The factory method never sets dynamicSql, sqlList or
 * sqlInfo, so a caller that needs them must fill them in afterwards.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.enums.SqlRiskLevel;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.ToString;

/**
 * Lombok generates accessors for every instance field here, the public ones included, and toString
 * also prints the fields inherited from SqlDiagnosisBase.
 */
@Data
@ToString(callSuper = true)
@Schema(description = "聚合的结果，用于SQL诊断入口页展示")
public class SqlDiagnosisAggregation extends SqlDiagnosisBase {

    @Schema(description = "sql 文本的 short 版，全量Sql 文本还得用sqlId查")
    private String sqlTextShort;

    @Schema(description = "诊断的类型, 表示命中哪几种诊断规则："
            + "PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED, "
            + "TABLE_SCAN_INDEX_NOT_EXISTS, "
            + "TABLE_SCAN_INDEX_NOT_USED, "
            + "INEFFECTIVE_HINT, "
            + "PERFORMANCE_DEGRADATION, "
            + "AWFUL_PERFORMANCE_INDEX_USED, "
            + "EXECUTION_SPIKE, "
            + "ROW_LOCK_CONTENTION_HIGH, "
            + "CPU_TIME_PROPORTION_HIGH")
    private List<String> diagTypes;

    @Schema(description = "最高级别的诊断类型")
    private SqlDiagnoseType typeOfHighestLevel;

    @Schema(description = "诊断标题")
    private String title;

    @Schema(description = "诊断描述")
    private String diagnosis;

    @Schema(description = "诊断建议")
    private String suggestion;

    @Schema(description = "是否是动态 SQL")
    public boolean dynamicSql;

    @Schema(description = "动态 SQL 列表")
    public List<SqlDiagnosisAggregation> sqlList;

    /**
     * Used only on the server side; the annotation keeps it out of the JSON sent to the page.
     */
    @JsonIgnore
    public SqlInfo sqlInfo;

    /**
     * diagType must be non-null, because split is called on it directly.
     */
    public static SqlDiagnosisAggregation from(SqlStatDataContext context, SqlDiagnosisEntity entity) {
        SqlDiagnosisAggregation sqlDiagnosis = new SqlDiagnosisAggregation();
        sqlDiagnosis.setClusterId(context.getClusterId());
        sqlDiagnosis.setTenantId(context.getTenantId());
        sqlDiagnosis.setAvgCpuTime(SqlStatUtils.avgUsTime(entity.getCpuTimeUs(), entity.getExecs()));
        sqlDiagnosis.setAvgElapsedTime(SqlStatUtils.avgUsTime(entity.getElapsedTimeUs(), entity.getExecs()));
        sqlDiagnosis.setSumElapsedTime(SqlStatUtils.usToMsRound2(entity.getElapsedTimeUs()));
        sqlDiagnosis.setObDbId(entity.getObDbId());
        sqlDiagnosis.setDbName(entity.getDbName());
        sqlDiagnosis.setUserName(entity.getUserName());
        // Tokens that SqlDiagnoseType.from maps to null are dropped, the rest are stably sorted by
        // risk-level ordinal and then deduplicated. For example, "X,Y,X", where Y's level has the
        // lower ordinal, gives [Y, X].
        List<SqlDiagnoseType> sqlDiagnoseTypes = Arrays.stream(entity.getDiagType().split(",")).map(SqlDiagnoseType::from)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(o -> o.getRiskLevel().ordinal())).distinct().collect(Collectors.toList());
        // 诊断类型链表
        sqlDiagnosis.setDiagTypes(sqlDiagnoseTypes.stream().map(Enum::name).collect(Collectors.toList()));
        // 执行次数
        sqlDiagnosis.setExecutions(entity.getExecs());
        sqlDiagnosis.setClusterName(entity.getClusterName());
        // The entity keeps the last execution time in microseconds, and TimeUtils.usToUtc converts
        // it for display.
        sqlDiagnosis.setLastExecutedTime(TimeUtils.usToUtc(entity.getLastExecuteTime()));

        sqlDiagnosis.setSqlTextShort(entity.getSqlTextShort());

       // 取风险等级最高的那个
        OptionalInt min = sqlDiagnoseTypes.stream().mapToInt(l -> l.getRiskLevel().ordinal()).min();
        // The lowest ordinal counts as the highest risk and is mapped back through
        // SqlRiskLevel.values(). If no type in diagType was recognised, min is empty and
        // the risk level is left unset.
        if (min.isPresent()) {
            // This indexes SqlRiskLevel.values() by the ordinal of a type's risk level, so it
            // relies on that ordinal following SqlRiskLevel's order. Because the list is already
            // sorted, min equals the first element's ordinal.
            sqlDiagnosis.setRiskLevel(SqlRiskLevel.values()[min.getAsInt()]);
        }
        // 平均 cpu 耗时
        sqlDiagnosis.setAvgCpuTime(SqlStatUtils.avgUsTime(entity.getCpuTimeUs(), entity.getExecs()));
        // 累计耗时
        sqlDiagnosis.setSumElapsedTime(SqlStatUtils.usToMsRound2(entity.getElapsedTimeUs()));
        // 平均耗时
        sqlDiagnosis.setAvgElapsedTime(SqlStatUtils.avgUsTime(entity.getElapsedTimeUs(), entity.getExecs()));
        sqlDiagnosis.setSqlId(entity.getSqlId());
        // 平均执行计划获取时间
        sqlDiagnosis.setAvgGetPlanTime(SqlStatUtils.avgUsTime(entity.getGetPlanTimeUs(), entity.getExecs()));
        // 总 DB 时间
        sqlDiagnosis.setSumDbTime(SqlStatUtils.usToMsRound2(entity.getDbTimeUs()));
        // 平均 db 时间
        sqlDiagnosis.setAvgDbTime(SqlStatUtils.avgUsTime(entity.getDbTimeUs(), entity.getExecs()));

        // Database id, name and user were already set above; these calls write the same entity
        // values again.
        sqlDiagnosis.setObDbId(entity.getObDbId());
        // sql 所属哪个数据库
        sqlDiagnosis.setDbName(entity.getDbName());
        sqlDiagnosis.setUserName(entity.getUserName());
        // dynamicSql is still false and sqlList and sqlInfo are still null at this point.
        return sqlDiagnosis;
    }
}

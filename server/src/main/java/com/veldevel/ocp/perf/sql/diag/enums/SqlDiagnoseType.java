/*
 * Lists each SQL diagnosis kind with its config key, the i18n keys derived from it and a risk
 * level, and gives each kind its own way to load and render its parameters. A diagnosis is filled
 * by resolving its type name with from, then calling setDiagParam to parse a JSON parameter into
 * the matching SqlDiagnosis field. buildDescription later reads that same field to fill the
 * localized message, so setDiagParam must run first on the same SqlDiagnosis. Shared helpers
 * format index lists and batch time windows for the messages.
 */
package com.veldevel.ocp.perf.sql.diag.enums;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public enum SqlDiagnoseType {

    /**
     * Message arguments go in order: historical average CPU time, historical plan hash, current
     * average CPU time, current plan hash; the localized text's placeholders must match this
     * order.
     */
    PERFORMANCE_DEGRADATION_AFTER_PLAN_CHANGED(
            "ocp.perf.sql-diag.performance-degradation-after-plan-changed-config",
            SqlRiskLevel.HIGH) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            // The field must already be set by setDiagParam; if it is null, the first getter call
            // throws NullPointerException.
            SqlDiagnosis.PerformanceDegradationAfterPlanChanged param =
                    diagnosis.getPerformanceDegradationAfterPlanChanged();
            return i18nService.i18n(getI18nDiagnosisKey(),
                    param.getHistAvgCpuTime(), param.getUnsignedHistPlanHash(),
                    param.getCurAvgCpuTime(), param.getUnsignedCurPlanHash());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            // Parses the JSON parameter into the nested model and replaces whatever this field
            // held.
            diagnosis.setPerformanceDegradationAfterPlanChanged(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.PerformanceDegradationAfterPlanChanged.class));
        }
    },
    /**
     * Its message takes no arguments, so the description is the same whatever parameter
     * setDiagParam stored.
     */
    TABLE_SCAN_INDEX_NOT_EXISTS("ocp.perf.sql-diag.table-scan-index-not-exists-config", SqlRiskLevel.HIGH) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            return i18nService.i18n(getI18nDiagnosisKey());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setTableScanIndexNotExists(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.TableScanIndexNotExists.class));
        }
    },
    TABLE_SCAN_INDEX_NOT_USED("ocp.perf.sql-diag.table-scan-index-not-used-config", SqlRiskLevel.HIGH) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            return i18nService.i18n(getI18nDiagnosisKey());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setTableScanIndexNotUsed(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.TableScanIndexNotUsed.class));
        }
    },
    INEFFECTIVE_HINT("ocp.perf.sql-diag.ineffective-hint-config", SqlRiskLevel.HIGH) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            // Formats the indexes named in the hint and the indexes the plan used, each as a
            // table.index list; a null or empty list becomes a null argument.
            SqlDiagnosis.IneffectiveHint param = diagnosis.getIneffectiveHint();
            List<TableIndex> hintIndexes = param.getHintIndexes();
            List<TableIndex> planIndexes = param.getPlanIndexes();
            return i18nService.i18n(getI18nDiagnosisKey(), toString(hintIndexes), toString(planIndexes));
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setIneffectiveHint(JsonUtils.fromJson(diagParam, SqlDiagnosis.IneffectiveHint.class));
        }
    },
    /**
     * Medium risk; the message gives historical average CPU time before the current one.
     */
    PERFORMANCE_DEGRADATION("ocp.perf.sql-diag.performance-degradation-config", SqlRiskLevel.MEDIUM) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            SqlDiagnosis.PerformanceDegradation param = diagnosis.getPerformanceDegradation();
            return i18nService.i18n(getI18nDiagnosisKey(), param.getHistAvgCpuTime(), param.getCurAvgCpuTime());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setPerformanceDegradation(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.PerformanceDegradation.class));
        }
    },
    AWFUL_PERFORMANCE_INDEX_USED("ocp.perf.sql-diag.awful-performance-index-used-config", SqlRiskLevel.MEDIUM) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            SqlDiagnosis.AwfulPerformanceIndexUsed param = diagnosis.getAwfulPerformanceIndexUsed();
            // Lists the indexes the plan hit; with none, the argument is null.
            return i18nService.i18n(getI18nDiagnosisKey(), toString(param.getHitIndexes()));
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setAwfulPerformanceIndexUsed(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.AwfulPerformanceIndexUsed.class));
        }
    },
    EXECUTION_SPIKE("ocp.perf.sql-diag.execution-spike-config", SqlRiskLevel.MEDIUM) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            SqlDiagnosis.ExecutionSpike param = diagnosis.getExecutionSpike();
            // First argument is the UTC window of the checked batch, or null when batch time or
            // size is missing, followed by the current average, historical average and historical
            // standard deviation from the parameter.
            return i18nService.i18n(getI18nDiagnosisKey(),
                    getCheckTime(param.getBatchTime(), param.getBatchSize()),
                    param.getCurAvgExecPs(), param.getHistAvgExecPs(), param.getHistStdExecPs());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setExecutionSpike(JsonUtils.fromJson(diagParam, SqlDiagnosis.ExecutionSpike.class));
        }
    },
    ROW_LOCK_CONTENTION_HIGH("ocp.perf.sql-diag.row-lock-contention-high-config", SqlRiskLevel.MEDIUM) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            SqlDiagnosis.RowLockContentionHigh param = diagnosis.getRowLockContentionHigh();
            // Passes the batch window, then average CPU time and average elapsed time, in that
            // order.
            return i18nService.i18n(getI18nDiagnosisKey(),
                    getCheckTime(param.getBatchTime(), param.getBatchSize()),
                    param.getAvgCpuTime(), param.getAvgElapsedTime());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setRowLockContentionHigh(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.RowLockContentionHigh.class));
        }
    },
    /**
     * The only constant at LOW risk.
     */
    CPU_TIME_PROPORTION_HIGH("ocp.perf.sql-diag.cpu-time-proportion-high-config", SqlRiskLevel.LOW) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            SqlDiagnosis.CpuTimeProportionHigh param = diagnosis.getCpuTimeProportionHigh();
            return i18nService.i18n(getI18nDiagnosisKey(),
                    getCheckTime(param.getBatchTime(), param.getBatchSize()),
                    param.getCpuTimeProportion());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setCpuTimeProportionHigh(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.CpuTimeProportionHigh.class));
        }
    },
    DML_WITH_UNNECESSARY_PARTITION("ocp.perf.sql-diag.dml-with-unnecessary-partition-config", SqlRiskLevel.MEDIUM) {
        @Override
        public String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis) {
            SqlDiagnosis.DmlWithUnnecessaryPartition param = diagnosis.getDmlWithUnnecessaryPartition();
            // Arguments are average affected rows, then average partition count.
            return i18nService.i18n(getI18nDiagnosisKey(), param.getAvgAffectedRows(), param.getAvgPartitionCount());
        }

        @Override
        public void setDiagParam(SqlDiagnosis diagnosis, String diagParam) {
            diagnosis.setDmlWithUnnecessaryPartition(
                    JsonUtils.fromJson(diagParam, SqlDiagnosis.DmlWithUnnecessaryPartition.class));
        }
    };

    /**
     * Each constant's key ends in a "-config" suffix that the constructor swaps out to build the
     * three i18n keys.
     */
    @Getter
    private final String configKey;

    @Getter
    private final String i18nTitleKey;

    @Getter
    private final String i18nDiagnosisKey;

    @Getter
    private final String i18nSuggestionKey;

    @Getter
    private final SqlRiskLevel riskLevel;

    SqlDiagnoseType(String configKey, SqlRiskLevel riskLevel) {
        this.configKey = configKey;
        // Keeps everything up to the last hyphen and appends a new suffix:
        // "ocp.perf.sql-diag.execution-spike-config" gives
        // "ocp.perf.sql-diag.execution-spike-title"; a key with no hyphen would make lastIndexOf
        // return -1 and substring throw while the enum initializes.
        this.i18nTitleKey = configKey.substring(0, configKey.lastIndexOf("-")) + "-title";
        this.i18nDiagnosisKey = configKey.substring(0, configKey.lastIndexOf("-")) + "-diagnosis";
        this.i18nSuggestionKey = configKey.substring(0, configKey.lastIndexOf("-")) + "-suggestion";
        this.riskLevel = riskLevel;
    }

    /**
     * Fills the diagnosis message by passing values from this constant's parameter field to
     * I18nService under getI18nDiagnosisKey.
     */
    public abstract String buildDescription(I18nService i18nService, SqlDiagnosis diagnosis);

    /**
     * Deserializes the JSON string into the parameter field matching this constant; call it before
     * buildDescription.
     */
    public abstract void setDiagParam(SqlDiagnosis diagnosis, String diagParam);

    /**
     * Returns null instead of throwing for a null or unknown name, since valueOf's exception is
     * caught and only logged, so callers must check the result.
     */
    public static SqlDiagnoseType from(String name) {
        SqlDiagnoseType type = null;
        try {
            type = SqlDiagnoseType.valueOf(name);
        } catch (Exception e) {
            log.warn("Data has been truncated:{}", name);
        }
        return type;
    }

    /**
     * Drops null elements and renders each as table.index in List's bracket form, e.g. two indexes
     * give "[t1.idx_a, t2.idx_b]"; a null or empty list returns null, while a list of only nulls
     * returns "[]".
     */
    public String toString(List<TableIndex> indexList) {
        if (CollectionUtils.isEmpty(indexList)) {
            return null;
        }
        return indexList.stream()
                .filter(Objects::nonNull)
                .map(i -> i.getTableName() + "." + i.getIndexName())
                .collect(Collectors.toList()).toString();
    }

    public String getCheckTime(Long batchTime, Long batchSize) {
        if (batchSize == null || batchTime == null) {
            return null;
        }
        // batchTime counts batches and batchSize is their length in microseconds: batchTime 3 with
        // batchSize 60000000 gives 180000000 to 240000000, both printed as UTC; the product is
        // plain long arithmetic and wraps on overflow.
        long startTime = batchTime * batchSize;
        long endTime = startTime + batchSize;
        return String.format("%s - %s", TimeUtils.usToUtcString(startTime), TimeUtils.usToUtcString(endTime));
    }
}

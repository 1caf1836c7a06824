/*
 * Pairs one SQL audit statistics summary with its diagnosis types and the detail objects for three
 * diagnoses; Lombok @Data adds accessors, equals and hashCode.
 */
package com.veldevel.ocp.perf.oas.internal.model;

import com.veldevel.ocp.perf.sql.diag.enums.SqlDiagnoseType;
import com.veldevel.ocp.perf.sql.diag.model.SqlDiagnosis;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import java.util.List;

import lombok.Data;

@Data
public class AnomalySql {
    public SqlAuditStatSummary sqlStat;
    public List<SqlDiagnoseType> diagnoseTypes;
    public SqlDiagnosis.CpuTimeProportionHigh cpuTimeProportionHigh;
    public SqlDiagnosis.PerformanceDegradation performanceDegradation;
    public SqlDiagnosis.PerformanceDegradationAfterPlanChanged performanceDegradationAfterPlanChanged;
}

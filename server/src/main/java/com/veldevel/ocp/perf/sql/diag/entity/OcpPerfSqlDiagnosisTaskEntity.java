/*
 * Holds one diagnosis round: its task type, the window it covers and its status, which starts as
 * RUNNING and is changed only while still RUNNING; Jackson uses the capitalized JsonProperty keys.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One diagnosis round of a task type over [beginIntervalTime, endIntervalTime) microseconds
 * (monitordb table ocp_perf_sql_diagnosis_task).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpPerfSqlDiagnosisTaskEntity {
    @JsonProperty("Id")
    private Long id;
    @JsonProperty("TaskType")
    private String taskType;
    @JsonProperty("TaskName")
    private String taskName;
    @JsonProperty("Executor")
    private String executor;
    /**
     * Epoch microseconds; the next round of the same task type begins at this round's
     * endIntervalTime.
     */
    @JsonProperty("BeginIntervalTime")
    private Long beginIntervalTime;
    @JsonProperty("EndIntervalTime")
    private Long endIntervalTime;
    @JsonProperty("Status")
    private ObPerfTaskStatus status;
    @JsonProperty("CreateTime")
    private OffsetDateTime createTime;
    @JsonProperty("UpdateTime")
    private OffsetDateTime updateTime;
}

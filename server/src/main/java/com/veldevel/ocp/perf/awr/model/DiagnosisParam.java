/*
 * Inputs of one diagnosis run, built through the Lombok builder or the all-args constructor, since
 * there is no no-args constructor; the fields are public as well as having generated accessors.
 */
package com.veldevel.ocp.perf.awr.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@Data
@AllArgsConstructor
public class DiagnosisParam {
    public Long clusterId;
    public Long tenantId;
    public Long taskId;
    public Long startSnapshotId;
    public Long endSnapshotId;
    public Long topSqlLimit;
    public Long slowSqlLimit;
    public Integer sqlTextLength;
}

/*
 * Holds one operation on a SQL outline as plain data, with Lombok generating accessors, equality,
 * a builder and both empty and all-field constructors.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import com.veldevel.ocp.perf.sql.diag.enums.OutlineOperationType;
import com.veldevel.ocp.perf.sql.diag.enums.OutlineType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObOutlineHistoryEntity {

    private Long tenantId;

    private Long obDbId;

    private Long outlineId;

    private String databaseName;

    private String outlineName;

    private String sqlId;

    private String sqlText;

    private String hint;

    private Long concurrentNum;

    private String planUid;

    private Long planCollectTimeUs;

    private Long operatorId;

    private String operatorName;

    private String clientIp;

    private OutlineType outlineType;

    private OffsetDateTime createTime;

    private OutlineOperationType operationType;
}

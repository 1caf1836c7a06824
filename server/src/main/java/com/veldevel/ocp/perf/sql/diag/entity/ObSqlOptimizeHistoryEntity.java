/*
 * Records one SQL optimization on a tenant database: the statement, the change's type and content,
 * its status, the operator, client address and time; Lombok generates the accessors.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class ObSqlOptimizeHistoryEntity {
    private Long tenantId;
    private Long obDbId;
    private Long outlineId;
    private String databaseName;
    private String sqlId;
    private String sqlText;
    private String optimizeType;
    private String optimizeContent;
    private String status;
    private Long operatorId;
    private String operatorName;
    private String clientIp;
    private OffsetDateTime createTime;
}

package com.veldevel.ocp.service.operation.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The operation, its outcome and the object it acted on, for an operation-result alarm.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateAlarmParams {

    private String operationName;

    private String operator;

    private Boolean successful;

    private String failedReason;

    private Long obClusterId;

    private String clusterName;

    private Long obTenantId;

    private String tenantName;

    private Long binlogClusterId;

    private String binlogClusterName;

    private String binlogInstanceId;
}

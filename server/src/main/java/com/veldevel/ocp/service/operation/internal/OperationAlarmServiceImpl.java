/*
 * Turns CreateAlarmParams into an OcpAlarm. Each non-null field becomes a string label under a
 * fixed name, the success flag picks the status, and OcpAlarmService stores the alarm.
 */
package com.veldevel.ocp.service.operation.internal;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.service.operation.OperationAlarmService;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Records the operation result as an alarm of type {@value #OPERATION_RESULT_ALARM_TYPE}, labelled
 * with the object and the outcome; a successful operation is recorded already resolved.
 */
@Slf4j
@Service
public class OperationAlarmServiceImpl implements OperationAlarmService {

    static final String OPERATION_RESULT_ALARM_TYPE = "operation_result";

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Override
    public void infoOperationResult(CreateAlarmParams params) {
        // Labels are added only for fields that are set, so an alarm about a tenant carries no
        // binlog labels, and the reverse.
        OcpLabels labels = new OcpLabels();
        putLabel(labels, "operation_name", params.getOperationName());
        putLabel(labels, "operator", params.getOperator());
        // The Boolean is stored as the text true or false; a null flag leaves the label out.
        putLabel(labels, "successful", params.getSuccessful());
        putLabel(labels, "failed_reason", params.getFailedReason());
        putLabel(labels, "ob_cluster_id", params.getObClusterId());
        putLabel(labels, "ob_cluster", params.getClusterName());
        putLabel(labels, "tenant_id", params.getObTenantId());
        putLabel(labels, "tenant_name", params.getTenantName());
        putLabel(labels, "binlog_cluster_id", params.getBinlogClusterId());
        putLabel(labels, "binlog_cluster", params.getBinlogClusterName());
        putLabel(labels, "binlog_instance", params.getBinlogInstanceId());
        // A null or false successful flag gives ACTIVE; only Boolean.TRUE gives RESOLVED.
        OcpAlarm alarm = OcpAlarm.builder()
                .alarmType(OPERATION_RESULT_ALARM_TYPE)
                .labels(labels)
                .status(Boolean.TRUE.equals(params.getSuccessful()) ? OcpAlarmStatus.RESOLVED : OcpAlarmStatus.ACTIVE)
                .build();
        ocpAlarmService.create(alarm);
        log.info("Operation result alarm created, operation={}, labels={}", params.getOperationName(), labels);
    }

    /**
     * String.valueOf turns ids into decimal text, so an obClusterId of 7 becomes the label value
     * 7. Null values are skipped rather than stored as the text null.
     */
    private static void putLabel(OcpLabels labels, String name, Object value) {
        if (value != null) {
            labels.put(name, String.valueOf(value));
        }
    }
}

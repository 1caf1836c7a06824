package com.veldevel.ocp.core.task.common;

import lombok.Getter;

/**
 * Names of task context entries. A key and its string value name the same entry.
 */
@Getter
public enum ContextKey {
    ALARM_FOR_FAIL("alarm_for_fail"),
    ALARM_TYPE("alarm_type"),
    BEGIN_INTERVAL_TIME("begin_interval_time"),
    BINLOG_CLUSTER_ID("binlog_cluster_id"),
    BINLOG_CLUSTER_STARTUP_PARAMETERS("binlog_cluster_startup_parameters"),
    BINLOG_FILE_DISK_LIMIT("binlog_file_disk_limit"),
    BINLOG_FILE_RESERVE_HOURS("binlog_file_reserve_hours"),
    BINLOG_INSTANCE_NAME("binlog_instance_name"),
    BINLOG_INSTANCE_NAMES("binlog_instance_names"),
    BINLOG_INSTANCE_PARAMETERS("binlog_instance_parameters"),
    BINLOG_INSTANCE_REPLICATE_COUNT("binlog_instance_replicate_count"),
    BINLOG_INSTANCE_START_SCN_DATETIME("binlog_instance_start_scn_datetime"),
    BINLOG_INSTANCE_START_SCN_TIMESTAMP("binlog_instance_start_scn_timestamp"),
    BINLOG_INSTANCE_SWITCH_MASTER_FORCE("binlog_instance_switch_master_force"),
    BINLOG_SERVER_ID("binlog_server_id"),
    BINLOG_SERVER_IDS("binlog_server_ids"),
    BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_ADD("binlog_service_obproxy_cluster_ids_to_add"),
    BINLOG_SERVICE_OBPROXY_CLUSTER_IDS_TO_DELETE("binlog_service_obproxy_cluster_ids_to_delete"),
    CLUSTER_CDCRO_PASSWORD("cluster_cdcro_password"),
    CLUSTER_CDCRO_USERNAME("cluster_cdcro_username"),
    CLUSTER_IDS("cluster_ids"),
    END_INTERVAL_TIME("end_interval_time"),
    HOST_ID("host_id"),
    HOST_IDS("host_ids"),
    INSTALL_PATH("install_path"),
    LOG_SERVICE_CLUSTER_ID("log_service_cluster_id"),
    LOG_SERVICE_CLUSTER_NAME("log_service_cluster_name"),
    LOG_SERVICE_NEW_CREDENTIAL_ID("log_service_new_credential_id"),
    LOG_SERVICE_OPERATION_MODE("log_service_operation_mode"),
    LOG_SERVICE_SERVER_ID("log_service_server_id"),
    LOG_SERVICE_SERVER_IDS("log_service_server_ids"),
    LOG_SERVICE_ZONE_ID("log_service_zone_id"),
    LOG_SERVICE_ZONE_IDS("log_service_zone_ids"),
    LOG_SERVICE_ZONE_NAMES("log_service_zone_names"),
    MIX_RPM_NAMES("mix_rpm_names"),
    OB_CLUSTER_IDS("ob_cluster_ids"),
    OPERATING_SYSTEM("operating_system"),
    OPERATION_SCOPE("operation_scope"),
    PACKAGE_NAME("package_name"),
    REPORT_CENTER_REPORT_FIELDS("report_center_report_fields"),
    REPORT_CENTER_REPORT_ID("report_center_report_id"),
    REPORT_CENTER_REPORT_TYPE("report_center_report_type"),
    REPORT_CENTER_TARGET_IDS("report_center_target_ids"),
    ROLLBACK_LOG_SERVICE_SERVER_STATUS("rollback_log_service_server_status"),
    RPM_NAME("rpm_name"),
    RUN_USER("run_user"),
    SCHEDULE_RESOURCE_PARAM("schedule_resource_param"),
    SCHEDULE_TEMPLATE_PARAM("schedule_template_param"),
    SERVER_IDS("server_ids"),
    SERVICE_NAME("service_name"),
    SERVICE_TYPE("service_type"),
    SERVICE_VERSION("service_version"),
    SUB_TASK_INSTANCE_NAME("sub_task_instance_name"),
    SYSTEM_CHECKER_OPERATION("system_checker_operation"),
    SYSTEM_CHECKER_PRODUCT_TYPE("system_checker_product_type"),
    SYSTEM_CHECKER_RECORD_ID("system_checker_record_id"),
    TARGET_BINLOG_CLUSTER_STATUS("target_binlog_cluster_status"),
    TARGET_BINLOG_INSTANCE_COUNT("target_binlog_instance_count"),
    TARGET_BINLOG_INSTANCE_STATUS("target_binlog_instance_status"),
    TARGET_BINLOG_SERVER_STATUS("target_binlog_server_status"),
    TARGET_LOG_SERVICE_CLUSTER_STATUS("target_log_service_cluster_status"),
    TARGET_LOG_SERVICE_SERVER_STATUS("target_log_service_server_status"),
    TARGET_LOG_SERVICE_ZONE_STATUS("target_log_service_zone_status"),
    TARGET_TENANT_BINLOG_SERVICE_STATUS("target_tenant_binlog_service_status"),
    TARGET_VERSION("target_version"),
    TASK_INSTANCE_ID("task_instance_id"),
    TENANT_BINLOG_SERVICE_ID("tenant_binlog_service_id"),
    TENANT_ID("tenant_id"),
    TENANT_IDS("tenant_ids"),
    ZONE_NAME("zone_name"),
    ZONE_NAMES("zone_names");

    private final String value;

    ContextKey(String value) {
        this.value = value;
    }
}

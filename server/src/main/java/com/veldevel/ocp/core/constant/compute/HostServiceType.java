package com.veldevel.ocp.core.constant.compute;

/**
 * The kinds of service a host can be reserved for. A host row in compute_host_service names one of
 * these with the service's name. The value is the constant's name, so either form read from a task
 * context parses with valueOf.
 */
public enum HostServiceType {
    OB_CLUSTER,
    OBPROXY,
    BINLOG_SERVICE,
    LOG_SERVICE;

    public String getValue() {
        return name();
    }
}

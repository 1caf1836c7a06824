package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

/**
 * Names of the agent's configuration for the module that serves one kind of host service: the
 * module's keys all start with {@link #prefix}; {@code <prefix>status} is active or inactive.
 */
public final class AgentModules {

    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";

    private AgentModules() {}

    /**
     * For example "monagent.pipeline.binlog_service." for BINLOG_SERVICE.
     */
    public static String prefix(HostServiceType serviceType) {
        return "monagent.pipeline." + serviceType.name().toLowerCase() + ".";
    }

    public static String statusKey(HostServiceType serviceType) {
        return prefix(serviceType) + "status";
    }
}

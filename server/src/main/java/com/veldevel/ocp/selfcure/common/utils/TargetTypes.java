package com.veldevel.ocp.selfcure.common.utils;

import java.util.Map;

/**
 * Target object types of a contingency plan and the param that carries each target's id.
 */
public final class TargetTypes {

    public static final String OB_CLUSTER = "OB_CLUSTER";
    public static final String OB_TENANT = "OB_TENANT";
    public static final String HOST = "HOST";

    private static final Map<String, String> PARAM_NAMES = Map.of(
            OB_CLUSTER, "ob_cluster_id",
            OB_TENANT, "ob_tenant_id",
            HOST, "host_id");

    private TargetTypes() {}

    /**
     * Null for an unknown or null type.
     */
    public static String toParamName(String targetType) {
        if (targetType == null) {
            return null;
        }
        return PARAM_NAMES.get(targetType);
    }
}

package com.veldevel.ocp.compute.checker.internal.constants;

/**
 * Ids of the inspection tags whose items the system checker runs per product (seeded in 090-checker.sql).
 */
public final class SystemCheckerConstant {

    public static final Long INSPECTION_OCEANBASE_TAG_ID = 901L;

    public static final Long INSPECTION_OBPROXY_TAG_ID = 902L;

    private SystemCheckerConstant() {}
}

package com.veldevel.ocp.odpsdk.enums;

/**
 * Visibility of an ODP parameter, as the proxy reports it in visible_level.
 */
public enum VisibleLevel {
    SYS,
    RESTRICTED,
    USER
}

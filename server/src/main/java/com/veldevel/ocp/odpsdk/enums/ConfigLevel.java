package com.veldevel.ocp.odpsdk.enums;

/**
 * Scope of an ODP parameter. The constant names are the config_level values of proxy_config, and
 * toString is left as name() because OdpJdbcOperator writes name() and queries with toString().
 */
public enum ConfigLevel {
    LEVEL_GLOBAL,
    LEVEL_CLUSTER,
    LEVEL_TENANT,
    LEVEL_VIP
}

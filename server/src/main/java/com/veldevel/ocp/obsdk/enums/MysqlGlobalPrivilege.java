package com.veldevel.ocp.obsdk.enums;

/**
 * Global privileges of a MySQL-mode user (GRANT … ON *.*).
 */
public enum MysqlGlobalPrivilege {
    ALTER, CREATE, DELETE, DROP, INSERT, SELECT, UPDATE, INDEX, CREATE_VIEW, SHOW_VIEW, CREATE_USER, PROCESS,
    SUPER, SHOW_DATABASES, GRANT_OPTION;

    public String getValue() {
        return name().replace('_', ' ');
    }
}

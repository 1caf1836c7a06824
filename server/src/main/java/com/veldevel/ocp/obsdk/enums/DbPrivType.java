package com.veldevel.ocp.obsdk.enums;

/**
 * Database-level privileges, named as in GRANT statements.
 */
public enum DbPrivType {
    ALTER, CREATE, DELETE, DROP, INSERT, SELECT, UPDATE, INDEX, CREATE_VIEW, SHOW_VIEW;

    public String getValue() {
        return name().replace('_', ' ');
    }
}

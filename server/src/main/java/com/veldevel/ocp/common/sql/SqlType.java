package com.veldevel.ocp.common.sql;

/** The kind of a SQL statement. */
public enum SqlType {
    SELECT, SELECT_FOR_UPDATE, INSERT, REPLACE, UPDATE, DELETE, DDL, OTHER
}

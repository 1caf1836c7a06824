package com.veldevel.ocp.common.sql;

public final class SqlUtils {

    private SqlUtils() {}

    /** The text as a single-quoted SQL string literal (quotes and backslashes escaped); NULL for null. */
    public static String quotesWith(String text) {
        if (text == null) {
            return "NULL";
        }
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}

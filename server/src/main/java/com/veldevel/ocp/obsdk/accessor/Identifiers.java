/*
 * Static helpers that validate or escape text for the accessors, which then concatenate the result
 * into SQL.
 */
package com.veldevel.ocp.obsdk.accessor;

/**
 * Quoting of names and words that are put into SQL text.
 */
final class Identifiers {

    private Identifiers() {}

    static String quote(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("empty name");
        }
        // For example, a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    static String quoteString(String value) {
        // Null becomes ''; otherwise backslashes are doubled and single quotes doubled, so it's
        // becomes 'it''s'.
        return "'" + (value == null ? "" : value.replace("\\", "\\\\").replace("'", "''")) + "'";
    }

    static String word(String value) {
        if (!value.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("invalid word: " + value);
        }
        return value;
    }

    static String privilege(String value) {
        // Underscores become spaces, anything other than letters and spaces throws, and the result
        // is upper-cased, so "create_view" gives "CREATE VIEW".
        String p = value.replace('_', ' ').trim();
        if (!p.matches("[A-Za-z ]+")) {
            throw new IllegalArgumentException("invalid privilege: " + value);
        }
        return p.toUpperCase();
    }
}

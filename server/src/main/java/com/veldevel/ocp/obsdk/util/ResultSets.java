/*
 * Reads nullable numeric and timestamp columns from a JDBC ResultSet so that SQL NULL comes back
 * as Java null.
 */
package com.veldevel.ocp.obsdk.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;

/**
 * Null-keeping column readers.
 */
public final class ResultSets {

    private ResultSets() {}

    /**
     * ResultSet.getLong returns 0 for SQL NULL, so wasNull must be checked right after the read to
     * tell a stored 0 from a missing value; the same pattern holds in getInt and getDouble.
     */
    public static Long getLong(ResultSet rs, String column) throws SQLException {
        long v = rs.getLong(column);
        return rs.wasNull() ? null : v;
    }

    public static Integer getInt(ResultSet rs, String column) throws SQLException {
        int v = rs.getInt(column);
        return rs.wasNull() ? null : v;
    }

    public static Double getDouble(ResultSet rs, String column) throws SQLException {
        double v = rs.getDouble(column);
        return rs.wasNull() ? null : v;
    }

    /**
     * A null Timestamp stays null; otherwise the instant gets the offset of the JVM's default
     * zone, so the same row can read with different offsets on hosts in different zones.
     */
    public static OffsetDateTime getOffsetDateTime(ResultSet rs, String column) throws SQLException {
        Timestamp ts = rs.getTimestamp(column);
        return ts == null ? null : ts.toInstant().atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }
}

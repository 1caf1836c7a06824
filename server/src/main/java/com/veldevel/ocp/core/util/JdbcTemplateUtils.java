package com.veldevel.ocp.core.util;

import java.sql.Statement;

public final class JdbcTemplateUtils {

    private JdbcTemplateUtils() {}

    /**
     * Rows a batch insert affected: the sum of the counts; a statement whose count is unknown
     * ({@link Statement#SUCCESS_NO_INFO}) counts 1.
     */
    public static int batchInsertAffectRows(int[] counts) {
        int total = 0;
        if (counts != null) {
            for (int c : counts) {
                if (c == Statement.SUCCESS_NO_INFO) {
                    total += 1;
                } else if (c > 0) {
                    total += c;
                }
            }
        }
        return total;
    }
}

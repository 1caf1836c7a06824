/*
 * Holds a SQL's text and the context it ran in; getStatement strips leading block comments and
 * getSqlType classifies the rest by its first word.
 */
package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.common.sql.SqlType;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One SQL's text with the tenant, database and user it ran under.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlInfo {

    public Long clusterId;
    public Long tenantId;
    public String tenantName;
    public String dbName;
    public String userName;
    public String sqlId;
    public String sqlText;
    public String sqlTextShort;

    /**
     * The SQL text without leading comments and blanks.
     */
    public String getStatement() {
        if (sqlText == null) {
            return null;
        }
        String s = sqlText.trim();
        while (s.startsWith("/*") && s.contains("*/") && !s.startsWith("/*+")) {
            s = s.substring(s.indexOf("*/") + 2).trim();
        }
        return s;
    }

    public SqlType getSqlType() {
        String statement = getStatement();
        // Null text, and text that is only comments and blanks, gives OTHER.
        if (statement == null || statement.isEmpty()) {
            return SqlType.OTHER;
        }
        // Runs of whitespace collapse to one space, so the first word ends at a space or an
        // opening parenthesis; e.g. "select(1)" yields SELECT.
        String upper = statement.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        String word = upper.split("[ (]", 2)[0];
        switch (word) {
            case "SELECT":
            case "WITH":
                // WITH counts as a query too; FOR UPDATE as whole words anywhere in the text marks
                // it SELECT_FOR_UPDATE.
                return upper.matches(".*\\bFOR UPDATE\\b.*") ? SqlType.SELECT_FOR_UPDATE : SqlType.SELECT;
            case "INSERT":
                return SqlType.INSERT;
            case "REPLACE":
                return SqlType.REPLACE;
            case "UPDATE":
                return SqlType.UPDATE;
            case "DELETE":
                return SqlType.DELETE;
            case "CREATE":
            case "ALTER":
            case "DROP":
            case "TRUNCATE":
            case "RENAME":
                return SqlType.DDL;
            default:
                return SqlType.OTHER;
        }
    }
}

package com.veldevel.ocp.perf.sql.util;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.visitor.SchemaStatVisitor;
import com.alibaba.druid.DbType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Arithmetic and parsing helpers for SQL stat views. Times in are microseconds, times out are
 * milliseconds rounded to two decimals.
 */
@Slf4j
public final class SqlStatUtils {

    private static final Pattern TABLE_PATTERN = Pattern.compile(
            "(?i)\\b(?:FROM|JOIN|UPDATE|INTO)\\s+([`\"]?[\\w$]+[`\"]?(?:\\s*\\.\\s*[`\"]?[\\w$]+[`\"]?)?)");

    private SqlStatUtils() {
    }

    /**
     * Average of a microsecond total over n executions, in ms; 0 when n is 0 or either is null.
     */
    public static Double avgUsTime(Long us, Long n) {
        if (us == null || n == null || n == 0) {
            return 0D;
        }
        return round2(us / 1000D / n);
    }

    public static Double usToMsRound2(Long us) {
        if (us == null) {
            return 0D;
        }
        return round2(us / 1000D);
    }

    /**
     * part / total in percent; 0 when the total is 0 or either is null.
     */
    public static Double avgPercent(Long part, Long total) {
        if (part == null || total == null || total == 0) {
            return 0D;
        }
        return round2(part * 100D / total);
    }

    public static Double avg2(Long sum, Long n) {
        if (sum == null || n == null || n == 0) {
            return 0D;
        }
        return round2((double) sum / n);
    }

    public static Double avg2(Double value) {
        if (value == null) {
            return 0D;
        }
        return round2(value);
    }

    /**
     * A plan hash kept as signed BIGINT, printed as the unsigned 64-bit value OB shows.
     */
    public static String toUnsignedBingIntString(Long value) {
        if (value == null) {
            return null;
        }
        if (value >= 0) {
            return value.toString();
        }
        return BigInteger.valueOf(value).add(BigInteger.ONE.shiftLeft(64)).toString();
    }

    /**
     * Names of the tables a statement reads or writes, without schema qualifier or quotes, in order
     * of appearance. Falls back to a FROM/JOIN/UPDATE/INTO scan when the parser fails.
     */
    public static List<String> getTableNameFromSql(String sql) {
        if (sql == null || sql.isBlank()) {
            return Collections.emptyList();
        }
        Set<String> tables = new LinkedHashSet<>();
        try {
            SQLStatement statement = SQLUtils.parseSingleStatement(sql, DbType.mysql);
            SchemaStatVisitor visitor = SQLUtils.createSchemaStatVisitor(DbType.mysql);
            statement.accept(visitor);
            visitor.getTables().keySet().forEach(name -> tables.add(stripName(name.getName())));
        } catch (Exception e) {
            log.debug("parse sql failed, scanning for table names: {}", e.getMessage());
            Matcher matcher = TABLE_PATTERN.matcher(sql);
            while (matcher.find()) {
                tables.add(stripName(matcher.group(1)));
            }
        }
        return new ArrayList<>(tables);
    }

    private static String stripName(String name) {
        String n = name.replaceAll("[`\"\\s]", "");
        int dot = n.lastIndexOf('.');
        return dot >= 0 ? n.substring(dot + 1) : n;
    }

    private static double round2(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}

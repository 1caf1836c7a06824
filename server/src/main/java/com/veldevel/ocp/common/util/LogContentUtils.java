package com.veldevel.ocp.common.util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Masks secrets in text bound for logs: passwords in SQL ({@code IDENTIFIED BY '...'}, {@code PASSWORD = '...'},
 * {@code PASSWORD('...')}, {@code *_password = '...'}, secret/access keys) become {@code ******}.
 */
public final class LogContentUtils {

    public static final String MASK = "******";

    private static final Pattern QUOTED_AFTER_KEYWORD = Pattern.compile(
            "(?i)((?:identified\\s+by(?:\\s+password)?\\s*|[\\w.]*(?:password|passwd|pwd|secret|access_?key)\\w*"
                    + "\\s*[=:]?\\s*)(?:password\\s*)?\\(?\\s*)"
                    + "('(?:[^'\\\\]|\\\\.|'')*'|\"(?:[^\"\\\\]|\\\\.)*\"|`[^`]*`)");

    private static final Pattern SENSITIVE_SQL = Pattern.compile(
            "(?i)identified\\s+by|password|passwd|secret|access_?key");

    private LogContentUtils() {}

    public static String mask(String content) {
        if (content == null || content.isEmpty()) {
            return content;
        }
        Matcher m = QUOTED_AFTER_KEYWORD.matcher(content);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String quoted = m.group(2);
            char q = quoted.charAt(0);
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + q + MASK + q));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The bind arguments for a log line: a copy all masked when the SQL sets a secret, else the arguments. */
    public static Object[] maskSqlArgs(String sql, Object... args) {
        if (args == null) {
            return null;
        }
        if (sql != null && SENSITIVE_SQL.matcher(sql).find()) {
            Object[] masked = new Object[args.length];
            Arrays.fill(masked, MASK);
            return masked;
        }
        return args;
    }
}

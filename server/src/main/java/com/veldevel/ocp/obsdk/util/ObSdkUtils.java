package com.veldevel.ocp.obsdk.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Version helpers for cluster versions written as dotted numbers (4.2.1.0, 3.1.4, 2.0.00).
 */
public final class ObSdkUtils {

    private static final Pattern VERSION_IN_COMMENT = Pattern.compile("(\\d+(\\.\\d+){1,3})");

    private ObSdkUtils() {}

    /**
     * True when {@code version} is the same as or later than {@code base}. A blank version is never after.
     */
    public static boolean versionAfter(String version, String base) {
        if (StringUtils.isBlank(version)) {
            return false;
        }
        return compare(version, base) >= 0;
    }

    /**
     * True when {@code version} is strictly earlier than {@code base}.
     */
    public static boolean versionBefore(String version, String base) {
        if (StringUtils.isBlank(version)) {
            return false;
        }
        return compare(version, base) < 0;
    }

    /**
     * Takes the version number out of a {@code version_comment} such as
     * "OceanBase 4.2.1.0 (r101000012023120101-...) (Built Dec  1 2023)". Returns null when there is none.
     */
    public static String parseVersionComment(String versionComment) {
        if (versionComment == null) {
            return null;
        }
        Matcher matcher = VERSION_IN_COMMENT.matcher(versionComment);
        return matcher.find() ? matcher.group(1) : null;
    }

    static int compare(String a, String b) {
        long[] x = parse(a);
        long[] y = parse(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long xi = i < x.length ? x[i] : 0;
            long yi = i < y.length ? y[i] : 0;
            if (xi != yi) {
                return Long.compare(xi, yi);
            }
        }
        return 0;
    }

    private static long[] parse(String version) {
        if (StringUtils.isBlank(version)) {
            throw new IllegalArgumentException("blank version");
        }
        String v = version.trim();
        int dash = v.indexOf('-');
        if (dash > 0) {
            v = v.substring(0, dash);
        }
        String[] parts = v.split("\\.");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String digits = parts[i].replaceAll("^(\\d+).*$", "$1");
            if (!StringUtils.isNumeric(digits) || digits.isEmpty()) {
                throw new IllegalArgumentException("invalid version: " + version);
            }
            out[i] = Long.parseLong(digits);
        }
        return out;
    }
}

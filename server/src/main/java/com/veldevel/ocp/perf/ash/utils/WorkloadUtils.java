/*
 * Null-tolerant helpers for report building that convert microsecond timestamps to UTC, clip
 * strings, and wrap a JSON-serialized object as a keyed JSON member.
 */
package com.veldevel.ocp.perf.ash.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.time.TimeUtils;

import java.time.OffsetDateTime;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class WorkloadUtils {
    public static OffsetDateTime safeUsToUtc(Long time) {
        if (time == null) {
            return null;
        }
        return TimeUtils.usToUtc(time);
    }

    /**
     * Blank input comes back unchanged, and end is clamped to the length, so "abcdef" with 0 and
     * 10 gives the whole string; a begin past the clamped end still throws.
     */
    public static String safeSubstring(String value, int begin, int end) {
        if (value == null) {
            return null;
        }

        if (StringUtils.isBlank(value)) {
            return value;
        }
        return value.substring(begin, Math.min(value.length(), end));
    }

    /**
     * Fails on a null item or an empty key before building; for key "summary" and an item
     * serializing to {"a":1}, this gives "summary":{"a":1}, with no enclosing braces.
     */
    public static String buildReportContent(Object item, String reportKey) throws JsonProcessingException {
        Validate.notNull(item);
        Validate.notEmpty(reportKey);
        StringBuilder builder = new StringBuilder();
        builder.append("\"").append(reportKey).append("\":").append(JsonUtils.toJsonString(item));
        return builder.toString();
    }
}

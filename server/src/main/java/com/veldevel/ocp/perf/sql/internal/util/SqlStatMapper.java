package com.veldevel.ocp.perf.sql.internal.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Merges two stat rows of the same SQL key into one. Counters are summed; max* and last* values
 * take the larger, min*, first* and the window start the smaller; other fields keep the first
 * row's value.
 */
public final class SqlStatMapper {

    private SqlStatMapper() {
    }

    public static <T> T accumulate(T a, T b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        for (Field field : fields(a.getClass())) {
            try {
                field.setAccessible(true);
                Object x = field.get(a);
                Object y = field.get(b);
                Object merged = merge(field.getName(), x, y);
                if (merged != x) {
                    field.set(a, merged);
                }
            } catch (IllegalAccessException | RuntimeException e) {
                // fields that can't be written (final or inaccessible) keep the first row's value
            }
        }
        return a;
    }

    private static Object merge(String name, Object x, Object y) {
        if (y == null) {
            return x;
        }
        if (x == null) {
            return isStat(name) ? y : x;
        }
        if (!(x instanceof Long) && !(x instanceof Double) && !(x instanceof Integer)) {
            return x;
        }
        if (!isStat(name)) {
            return x;
        }
        double dx = ((Number) x).doubleValue();
        double dy = ((Number) y).doubleValue();
        double r;
        if (name.startsWith("max") || name.startsWith("last") || name.equals("endTimeUs")) {
            r = Math.max(dx, dy);
        } else if (name.startsWith("min") || name.startsWith("first") || name.equals("startTimeUs")) {
            r = Math.min(dx, dy);
        } else {
            r = dx + dy;
        }
        if (x instanceof Long) {
            return (long) r;
        }
        if (x instanceof Integer) {
            return (int) r;
        }
        return r;
    }

    /**
     * Ids, hashes and keys are not stats.
     */
    private static boolean isStat(String name) {
        return !(name.endsWith("Id") || name.endsWith("Hash") || name.equals("level") || name.equals("batchTime")
                || name.equals("firstLoadTime"));
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    result.add(f);
                }
            }
        }
        return result;
    }
}

package com.veldevel.ocp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class MathUtils {

    private MathUtils() {}

    /** Whether any value is non-null and greater than zero. */
    public static boolean hasAnyPositive(Number... values) {
        if (values == null) {
            return false;
        }
        for (Number v : values) {
            if (v != null && v.doubleValue() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether every value is non-null and greater than zero (false for none). */
    public static boolean isAllPositive(Number... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (Number v : values) {
            if (v == null || v.doubleValue() <= 0) {
                return false;
            }
        }
        return true;
    }

    /** The median of the non-null values; the mean of the two middle ones for an even count; null for none. */
    public static Double median(Collection<? extends Number> values) {
        List<Double> sorted = new ArrayList<>();
        if (values != null) {
            for (Number v : values) {
                if (v != null) {
                    sorted.add(v.doubleValue());
                }
            }
        }
        if (sorted.isEmpty()) {
            return null;
        }
        sorted.sort(Double::compare);
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
    }
}

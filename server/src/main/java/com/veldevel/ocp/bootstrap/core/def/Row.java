/*
 * Keeps each value twice, in a list for lookup by position and in a case-insensitive map for
 * lookup by label.
 */
package com.veldevel.ocp.bootstrap.core.def;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One result row: values by column label (case-insensitive) and in column order.
 */
public class Row {

    private final List<Object> values = new ArrayList<>();

    private final Map<String, Object> byLabel = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void put(String label, Object value) {
        values.add(value);
        // When two columns share a label, such as "ID" and "id", lookup by label returns the
        // first; both stay in the list.
        byLabel.putIfAbsent(label, value);
    }

    public Object get(String label) {
        return byLabel.get(label);
    }

    public Object getFirstField() {
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String toString() {
        return byLabel.toString();
    }
}

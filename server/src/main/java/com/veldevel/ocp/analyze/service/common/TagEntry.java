package com.veldevel.ocp.analyze.service.common;

import java.util.Comparator;

import lombok.Data;

/**
 * A tag as a name/value pair. Ordered by name, then value (nulls first), because TraceSummary keeps
 * tags in a TreeSet.
 */
@Data
public class TagEntry implements Comparable<TagEntry> {

    private static final Comparator<TagEntry> ORDER = Comparator
        .comparing(TagEntry::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
        .thenComparing(TagEntry::getValue, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

    private final String name;
    private final String value;

    @Override
    public int compareTo(TagEntry other) {
        return ORDER.compare(this, other);
    }
}

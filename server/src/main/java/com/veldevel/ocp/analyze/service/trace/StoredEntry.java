package com.veldevel.ocp.analyze.service.trace;

import lombok.Data;

/**
 * A stored (non-indexed) field of a span, as a name/value pair.
 */
@Data
public class StoredEntry {

    private final String name;
    private final String value;
}

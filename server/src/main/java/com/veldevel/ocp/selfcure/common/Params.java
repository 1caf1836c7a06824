package com.veldevel.ocp.selfcure.common;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * String-valued parameters of a plan, operation or analysis. Holds its own copy of the map.
 */
@ToString
@EqualsAndHashCode
public class Params {

    private final Map<String, String> values;

    public Params(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    /**
     * Null when the name is absent.
     */
    public String get(String name) {
        return values.get(name);
    }

    /**
     * A copy; changing it does not change these params.
     */
    public Map<String, String> toMap() {
        return new HashMap<>(values);
    }
}

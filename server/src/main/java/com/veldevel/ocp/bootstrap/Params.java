package com.veldevel.ocp.bootstrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the bootstrap took from the command line: the value each ArgProvider parsed, under the provider's name,
 * and the arguments no provider claimed, which are handed on to Spring.
 */
@Getter
public class Params {

    private final Map<String, Object> extraParams = new HashMap<>();

    private final List<String> restArgs = new ArrayList<>();

    @Getter
    @AllArgsConstructor
    public static class PropertyPair {

        private final String name;

        private final String value;
    }
}

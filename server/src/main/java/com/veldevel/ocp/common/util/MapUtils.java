package com.veldevel.ocp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.veldevel.ocp.common.json.JacksonFactory;

public final class MapUtils {

    private MapUtils() {}

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Converts an untyped map (e.g. one read back from JSON), or the JSON text of an object, into a map of the
     * given key and value types.
     */
    public static <K, V> Map<K, V> toMap(Object source, Class<K> keyClass, Class<V> valueClass) {
        Map<K, V> result = new LinkedHashMap<>();
        if (source instanceof String && !((String) source).isBlank()) {
            try {
                source = JacksonFactory.jsonMapper().readValue((String) source, Map.class);
            } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
                throw new java.lang.IllegalArgumentException("not a JSON object: " + source, e);
            }
        }
        if (!(source instanceof Map)) {
            return result;
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) source).entrySet()) {
            K key = JacksonFactory.jsonMapper().convertValue(e.getKey(), keyClass);
            V value = JacksonFactory.jsonMapper().convertValue(e.getValue(), valueClass);
            result.put(key, value);
        }
        return result;
    }
}

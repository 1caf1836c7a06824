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
     * Converts an untyped map (e.g. one read back from JSON) into a map of the given key and value types.
     */
    public static <K, V> Map<K, V> toMap(Object source, Class<K> keyClass, Class<V> valueClass) {
        Map<K, V> result = new LinkedHashMap<>();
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

package com.veldevel.ocp.selfcure.common.utils;

import com.google.gson.Gson;

/**
 * Gson with its defaults: nulls are left out, and generic parsing yields maps, lists and doubles.
 */
public final class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {}

    public static Gson gson() {
        return GSON;
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}

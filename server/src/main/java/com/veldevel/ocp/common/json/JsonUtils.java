/*
 * Converts between JSON and Java values with the mapper from JacksonFactory: string to object,
 * string to list, and tree node to object or list. Jackson's checked exceptions are turned into
 * IllegalArgumentException carrying the target type's name. The list methods build a List type
 * with the element class so elements come back as that class.
 */
package com.veldevel.ocp.common.json;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;

/**
 * JSON conversions on the shared mapper. Null or empty input gives null; malformed input raises
 * IllegalArgumentException.
 */
public final class JsonUtils {

    private JsonUtils() {}

    private static ObjectMapper mapper() {
        return JacksonFactory.jsonMapper();
    }

    public static String toJsonString(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return mapper().writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out the location details Jackson adds to getMessage.
            throw new IllegalArgumentException("cannot write JSON: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        // A blank string such as " " is not empty, so it reaches the parser and fails as
        // malformed.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return mapper().readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot parse JSON as " + clazz.getSimpleName() + ": " + e.getMessage(),
                    e);
        }
    }

    /** Same as {@link #fromJson(String, Class)}; kept for callers that name the target type so. */
    public static <T> T fromJsonToType(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }

    /**
     * "[1,2]" with Integer gives a list of 1 and 2; "[]" gives an empty list, not null.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> elementClass) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return mapper().readValue(json, listType(elementClass));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot parse JSON list of " + elementClass.getSimpleName(), e);
        }
    }

    public static <T> T readValue(JsonNode node, Class<T> clazz) {
        // For nodes, null covers a Java null and a JSON null node; an empty array node gives an
        // empty list.
        if (node == null || node.isNull()) {
            return null;
        }
        try {
            return mapper().treeToValue(node, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot convert JSON to " + clazz.getSimpleName(), e);
        }
    }

    public static <T> List<T> readValueList(JsonNode node, Class<T> elementClass) {
        if (node == null || node.isNull()) {
            return null;
        }
        // convertValue raises IllegalArgumentException itself on a mismatch, so no wrapping is
        // needed here.
        return mapper().convertValue(node, listType(elementClass));
    }

    /**
     * List.class alone would lose the element type and yield maps, so the element class is bound
     * into the collection type.
     */
    private static <T> CollectionType listType(Class<T> elementClass) {
        return mapper().getTypeFactory().constructCollectionType(List.class, elementClass);
    }
}

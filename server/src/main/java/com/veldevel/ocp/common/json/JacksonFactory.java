/*
 * Builds one JSON ObjectMapper at class load and hands that same instance to every caller,
 * JsonUtils among them.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The shared JSON mapper: java.time as ISO strings, unknown properties ignored.
 */
public final class JacksonFactory {

    /**
     * Jdk8Module handles Optional and related types; with FAIL_ON_EMPTY_BEANS off, an object that
     * exposes no properties is written as {} instead of failing.
     */
    private static final ObjectMapper JSON_MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .addModule(new Jdk8Module())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .build();

    private JacksonFactory() {}

    /**
     * All callers share this instance, so reconfiguring it changes every user.
     */
    public static ObjectMapper jsonMapper() {
        return JSON_MAPPER;
    }
}

/*
 * Writes objects as YAML text and reads a YAML stream into a given class through one shared mapper
 * that handles java.time types and skips properties the class lacks.
 */
package com.veldevel.ocp.common.file;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/** YAML conversions (Jackson). */
public final class YamlFileUtils {

    /**
     * Built once at class load and shared by both methods.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private YamlFileUtils() {}

    public static String toYaml(Object object) throws IOException {
        return YAML.writeValueAsString(object);
    }

    public static <T> T fromYamlFile(InputStream inputStream, Class<T> clazz) throws IOException {
        return YAML.readValue(inputStream, clazz);
    }
}

/*
 * Converts the two JSON columns of LogServiceClusterEntity to text and back with one shared
 * Jackson ObjectMapper. Both nested converters go through write and read. A null value becomes a
 * null column, and a null or blank column reads back as null, except for the string map, which
 * reads back as an empty LinkedHashMap. Jackson errors are rethrown as IllegalArgumentException.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON columns of the log service cluster: its install attributes and its startup parameter map.
 */
final class LogServiceJsonConverters {

    /**
     * Unknown JSON properties are skipped instead of failing, so a column that holds fields the
     * attributes class lacks still loads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private LogServiceJsonConverters() {}

    /**
     * A null value stays null, so the column is written as SQL NULL and not as the text "null".
     */
    private static String write(Object value) {
        try {
            return value == null ? null : MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot write log service column as JSON", e);
        }
    }

    /**
     * Blank text such as "" or "  " counts as no value and gives null instead of a parse error; on
     * a parse error the failing text is put in the exception message.
     */
    private static <T> T read(String json, TypeReference<T> type) {
        try {
            return json == null || json.isBlank() ? null : MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("cannot read log service column JSON: " + json, e);
        }
    }

    @Converter
    static class AttributesConverter implements AttributeConverter<LogServiceClusterAttributes, String> {
        @Override
        public String convertToDatabaseColumn(LogServiceClusterAttributes attribute) {
            return write(attribute);
        }

        @Override
        public LogServiceClusterAttributes convertToEntityAttribute(String dbData) {
            return read(dbData, new TypeReference<LogServiceClusterAttributes>() {});
        }
    }

    @Converter
    static class StringMapConverter implements AttributeConverter<Map<String, String>, String> {
        @Override
        public String convertToDatabaseColumn(Map<String, String> attribute) {
            return write(attribute);
        }

        @Override
        public Map<String, String> convertToEntityAttribute(String dbData) {
            // LinkedHashMap keeps the key order of the stored JSON, and a null or blank column
            // reads back as a new empty map instead of null.
            Map<String, String> map = read(dbData, new TypeReference<LinkedHashMap<String, String>>() {});
            return map == null ? new LinkedHashMap<>() : map;
        }
    }
}

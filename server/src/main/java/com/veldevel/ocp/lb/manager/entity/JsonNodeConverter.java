/*
 * JPA converter that stores a JsonNode column as its compact JSON text and parses it back, with
 * null mapping to null both ways.
 */
package com.veldevel.ocp.lb.manager.entity;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Stores a JsonNode as its JSON text.
 */
@Converter
public class JsonNodeConverter implements AttributeConverter<JsonNode, String> {

    /**
     * One shared ObjectMapper serves every read, as it is never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(JsonNode attribute) {
        return attribute == null ? null : attribute.toString();
    }

    @Override
    public JsonNode convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }
        try {
            return MAPPER.readTree(dbData);
        } catch (JsonProcessingException e) {
            // Malformed stored text becomes an unchecked IllegalStateException, so loading the
            // entity fails rather than yielding a null node.
            throw new IllegalStateException("Invalid JSON in lb_object.state_set", e);
        }
    }
}

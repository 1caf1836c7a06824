package com.veldevel.ocp.selfcure.common.utils;

import com.veldevel.ocp.selfcure.common.DataType;
import com.veldevel.ocp.selfcure.common.OperationDefinition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of operation definitions and result data types, by name.
 */
public final class ContingencyRegistry {

    private static final Map<String, OperationDefinition<?>> OPERATION_DEFINITIONS = new ConcurrentHashMap<>();
    private static final Map<String, DataType<?>> DATA_TYPES = new ConcurrentHashMap<>();

    private ContingencyRegistry() {}

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public static void registerOperationDefinition(OperationDefinition<?> definition) {
        OPERATION_DEFINITIONS.put(definition.name(), definition);
    }

    public static OperationDefinition<?> getOperationDefinition(String name) {
        OperationDefinition<?> definition = name == null ? null : OPERATION_DEFINITIONS.get(name);
        if (definition == null) {
            throw new IllegalArgumentException("operation definition not registered: " + name);
        }
        return definition;
    }

    public static void registerDataType(DataType<?> dataType) {
        DATA_TYPES.put(dataType.name(), dataType);
    }

    /**
     * Null when no data type is registered under the name.
     */
    public static DataType<?> getDataType(String name) {
        return DATA_TYPES.get(name);
    }
}

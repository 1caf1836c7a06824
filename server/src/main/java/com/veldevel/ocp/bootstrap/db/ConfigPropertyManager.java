package com.veldevel.ocp.bootstrap.db;

/**
 * Reads and writes config properties in the meta database before Spring is up.
 */
public interface ConfigPropertyManager {

    /**
     * The property's value, or its default value when no value is set; null for an unknown property.
     */
    String getProperty(String key);

    void updateProperty(String key, String value);
}

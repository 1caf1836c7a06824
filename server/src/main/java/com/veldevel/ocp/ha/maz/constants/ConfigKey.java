/*
 * Maps each property name to a constant tagged with a ConfigType and a sensitive flag, and builds
 * a lookup table from name to constant when the class is initialised.
 */
package com.veldevel.ocp.ha.maz.constants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public enum ConfigKey {

    SITE_URL("ocp.site.url", ConfigType.RUNTIME),

    PRIV_SITE_URL("ocp.config-url.site.url", ConfigType.RUNTIME),

    MONITORDB_HOST("ocp.monitordb.host", ConfigType.REBOOT),

    MONITORDB_PORT("ocp.monitordb.port", ConfigType.REBOOT),

    MONITORDB_USER("ocp.monitordb.username", ConfigType.REBOOT),

    MONITORDB_PASS("ocp.monitordb.password", ConfigType.REBOOT, true),

    MONITORDB_DB("ocp.monitordb.database", ConfigType.REBOOT);

    /**
     * Filled only by the static block below, after all constants exist; lookups then read it
     * without synchronisation.
     */
    private static final Map<String, ConfigKey> MAP = new HashMap<>();

    public final String value;

    public final boolean sensitive;

    public final ConfigType type;

    ConfigKey(String value, ConfigType type) {
        this(value, type, false);
    }

    /**
     * Validate.notBlank makes a null or blank property name fail while the enum constant is being
     * built.
     */
    ConfigKey(String value, ConfigType type, boolean sensitive) {
        Validate.notBlank(value);
        this.value = value;
        this.sensitive = sensitive;
        this.type = type;
    }

    static {
        // put returns the earlier constant when two share a value; for example, two entries of
        // "ocp.site.url" would make class initialisation fail.
        for (ConfigKey key : values()) {
            ConfigKey exists = MAP.put(key.value, key);
            if (exists != null) {
                throw new IllegalStateException("Duplicate key: " + key.value);
            }
        }
    }

    /**
     * Null key raises NullPointerException, blank raises IllegalArgumentException, an unknown name
     * returns null.
     */
    public static ConfigKey getByKey(String key) {
        Validate.notBlank(key, "Key require non-blank");
        return MAP.get(key);
    }

}

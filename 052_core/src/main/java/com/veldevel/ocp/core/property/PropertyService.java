package com.veldevel.ocp.core.property;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;

/**
 * The platform's config properties, kept in the metadb table {@code config_properties} (seeded with the
 * defaults). A key that the table does not hold is looked up in the Spring environment. The rows are also
 * offered to the environment as the property source {@value #PROPERTY_SOURCE_NAME}, so that
 * {@code @Value} placeholders of beans created later see them.
 */
@Slf4j
@Service
@DependsOnDatabaseInitialization
public class PropertyService {

    public static final String PROPERTY_SOURCE_NAME = "ocpConfigProperties";

    private static final String SELECT_ALL = "SELECT id, name, value, default_value, description, need_restart, "
            + "multi_azone, create_time, update_time FROM config_properties ORDER BY name";

    private final JdbcTemplate jdbcTemplate;
    private final Environment environment;
    private volatile Map<String, PropertyMeta> properties;

    public PropertyService(DataSource dataSource, Environment environment) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.environment = environment;
        refresh();
    }

    /** The value of the key: the table's value or default, else the environment's; null when neither has it. */
    public String getProperty(String key) {
        PropertyMeta meta = properties().get(key);
        if (meta != null) {
            return meta.getEffectiveValue();
        }
        return environment.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    /** All rows, by key. */
    public List<PropertyMeta> findAll() {
        return List.copyOf(properties().values());
    }

    /** Re-reads the table. */
    public synchronized void refresh() {
        Map<String, PropertyMeta> loaded = new LinkedHashMap<>();
        try {
            for (PropertyMeta meta : jdbcTemplate.query(SELECT_ALL, PropertyService::map)) {
                loaded.put(meta.getKey(), meta);
            }
        } catch (RuntimeException e) {
            log.warn("cannot read config_properties, only environment properties are in force: {}", e.toString());
            loaded = Collections.emptyMap();
        }
        this.properties = loaded;
        publishToEnvironment(loaded);
    }

    private Map<String, PropertyMeta> properties() {
        Map<String, PropertyMeta> p = properties;
        if (p == null) {
            refresh();
            p = properties;
        }
        return p;
    }

    private void publishToEnvironment(Map<String, PropertyMeta> loaded) {
        if (!(environment instanceof ConfigurableEnvironment)) {
            return;
        }
        Map<String, Object> values = loaded.values().stream()
                .filter(m -> m.getEffectiveValue() != null)
                .collect(Collectors.toMap(PropertyMeta::getKey, PropertyMeta::getEffectiveValue, (a, b) -> a,
                        LinkedHashMap::new));
        ConfigurableEnvironment env = (ConfigurableEnvironment) environment;
        MapPropertySource source = new MapPropertySource(PROPERTY_SOURCE_NAME, values);
        if (env.getPropertySources().contains(PROPERTY_SOURCE_NAME)) {
            env.getPropertySources().replace(PROPERTY_SOURCE_NAME, source);
        } else {
            env.getPropertySources().addLast(source);
        }
    }

    private static PropertyMeta map(ResultSet rs, int row) throws SQLException {
        return PropertyMeta.builder()
                .id(rs.getLong("id"))
                .key(rs.getString("name"))
                .value(rs.getString("value"))
                .defaultValue(rs.getString("default_value"))
                .description(rs.getString("description"))
                .needRestart(rs.getBoolean("need_restart"))
                .multiAzone(rs.getBoolean("multi_azone"))
                .createTime(toOffset(rs.getTimestamp("create_time")))
                .updateTime(toOffset(rs.getTimestamp("update_time")))
                .build();
    }

    private static java.time.OffsetDateTime toOffset(Timestamp ts) {
        return ts == null ? null : ts.toInstant().atOffset(ZoneOffset.UTC);
    }
}

package com.veldevel.ocp.core.property;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import lombok.extern.slf4j.Slf4j;

/**
 * The platform's config properties, kept in the metadb table {@code config_properties} (seeded with the
 * defaults). A key that the table does not hold is looked up in the Spring environment. The rows are also
 * offered to the environment as the property source {@value #PROPERTY_SOURCE_NAME}, so that
 * {@code @Value} placeholders of beans created later see them, together with the multi-cluster settings the
 * bootstrap keeps in {@code mc_ocp_cluster_config}. The tables are re-read on a schedule
 * ({@code ocp.config-properties.refresh-interval-millis}), and an {@link EnvironmentChangeEvent} names the keys
 * whose value changed.
 */
@Slf4j
@Service
@DependsOnDatabaseInitialization
public class PropertyService {

    public static final String PROPERTY_SOURCE_NAME = "ocpConfigProperties";

    private static final String SELECT_ALL = "SELECT id, name, value, default_value, description, need_restart, "
            + "multi_azone, create_time, update_time FROM config_properties ORDER BY name";
    private static final String SELECT_MC = "SELECT name, current_value FROM mc_ocp_cluster_config";

    private final JdbcTemplate jdbcTemplate;
    private final Environment environment;
    private volatile Map<String, PropertyMeta> properties;
    private volatile Map<String, Object> published = Collections.emptyMap();
    @Autowired
    private ApplicationEventPublisher eventPublisher;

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

    /** Re-reads the tables; gives the keys whose value changed. */
    public synchronized Set<String> refresh() {
        Map<String, PropertyMeta> loaded = new LinkedHashMap<>();
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            for (PropertyMeta meta : jdbcTemplate.query(SELECT_ALL, PropertyService::map)) {
                loaded.put(meta.getKey(), meta);
            }
            jdbcTemplate.query(SELECT_MC, rs -> {
                values.put(rs.getString("name"), rs.getString("current_value"));
            });
        } catch (RuntimeException e) {
            if (this.properties != null) {
                log.warn("cannot re-read config_properties, keeping the values last read: {}", e.toString());
                return Collections.emptySet();
            }
            log.warn("cannot read config_properties, only environment properties are in force: {}", e.toString());
            loaded = Collections.emptyMap();
        }
        this.properties = loaded;
        loaded.values().forEach(m -> values.putIfAbsent(m.getKey(), m.getEffectiveValue()));
        values.values().removeIf(Objects::isNull);
        Set<String> changed = new HashSet<>(values.keySet());
        changed.addAll(published.keySet());
        changed.removeIf(key -> Objects.equals(values.get(key), published.get(key)));
        this.published = values;
        publishToEnvironment(values);
        return changed;
    }

    /** Re-reads the tables and tells the listeners of {@link EnvironmentChangeEvent} which keys changed. */
    @Scheduled(initialDelayString = "${ocp.config-properties.refresh-interval-millis:30000}",
            fixedDelayString = "${ocp.config-properties.refresh-interval-millis:30000}")
    public void refreshAndPublish() {
        Set<String> changed = refresh();
        if (!changed.isEmpty()) {
            log.info("config properties changed: {}", changed);
            eventPublisher.publishEvent(new EnvironmentChangeEvent(changed));
        }
    }

    private Map<String, PropertyMeta> properties() {
        Map<String, PropertyMeta> p = properties;
        if (p == null) {
            refresh();
            p = properties;
        }
        return p;
    }

    private void publishToEnvironment(Map<String, Object> values) {
        if (!(environment instanceof ConfigurableEnvironment)) {
            return;
        }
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

/*
 * Resolves a key by querying hierarchy_property from the most to the least specific scope, one
 * query per level, and stopping at the first hit; it falls back to PropertyService.
 */
package com.veldevel.ocp.core.property;

import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.boot.sql.init.dependency.DependsOnDatabaseInitialization;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Properties set per tenant, per cluster or globally (table hierarchy_property; cluster_id and tenant_id 0 mean
 * "any"). The most specific row wins: tenant, then cluster, then global, then {@link PropertyService}.
 */
@Service
@DependsOnDatabaseInitialization
public class HierarchyPropertyThreeLevelService {

    private static final String SELECT = "SELECT value FROM hierarchy_property WHERE name = ? AND cluster_id = ? "
            + "AND tenant_id = ?";

    private final JdbcTemplate jdbcTemplate;
    private final PropertyService propertyService;

    public HierarchyPropertyThreeLevelService(DataSource dataSource, PropertyService propertyService) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.propertyService = propertyService;
    }

    /**
     * A null tenantId skips the tenant row, and a null clusterId skips both the tenant and cluster
     * rows, so getValue(null, 5L, key) starts at the global row.
     */
    public Optional<String> getValue(Long clusterId, Long tenantId, String key) {
        if (clusterId != null && tenantId != null) {
            Optional<String> v = find(key, clusterId, tenantId);
            if (v.isPresent()) {
                return v;
            }
        }
        if (clusterId != null) {
            Optional<String> v = find(key, clusterId, 0L);
            if (v.isPresent()) {
                return v;
            }
        }
        Optional<String> v = find(key, 0L, 0L);
        if (v.isPresent()) {
            return v;
        }
        // Empty only when PropertyService gives null, meaning neither its table nor the Spring
        // environment holds the key.
        return Optional.ofNullable(propertyService.getProperty(key));
    }

    private Optional<String> find(String key, long clusterId, long tenantId) {
        List<String> values = jdbcTemplate.queryForList(SELECT, String.class, key, clusterId, tenantId);
        // Null or blank values count as absent, so a blank tenant row falls through to the cluster
        // row; among several matching rows the first non-blank one in result order wins.
        return values.stream().filter(s -> s != null && !s.isBlank()).findFirst();
    }
}

/*
 * Boots the whole application and checks that the two JdbcTemplate beans, picked by qualifier,
 * each reach the intended schema, and that the cluster property bean reports single-cluster mode.
 * The meta template also supplies the expected monitor database name from the config_properties
 * table, so the monitor connection is checked against the stored setting rather than a fixed name.
 */
package com.veldevel.ocp.core.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.config.OcpClusterProperty;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Spring's two databases: the metadb of spring.datasource.*, and the monitordb of the ocp.monitordb.* config
 * properties, reached as a cluster tenant through the jdbc:oceanbase driver.
 */
@SpringBootTest(classes = OcpApplication.class)
class DataSourceWiringTest {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    JdbcTemplate metaJdbcTemplate;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    JdbcTemplate monitorJdbcTemplate;

    @Autowired
    OcpClusterProperty ocpClusterProperty;

    @Test
    void metaAndMonitorTemplatesReachTheirDatabases() {
        assertEquals("metadb", metaJdbcTemplate.queryForObject("SELECT DATABASE()", String.class));
        // The expected name is the row's value, or its default_value when value is NULL, so an
        // unset override still yields the seeded name.
        assertEquals(metaJdbcTemplate.queryForObject(
                "SELECT COALESCE(value, default_value) FROM config_properties WHERE name = 'ocp.monitordb.database'",
                String.class),
            monitorJdbcTemplate.queryForObject("SELECT DATABASE()", String.class));
        // Requires exactly one matching row on the monitor connection: no match or a duplicate
        // match both fail.
        assertEquals(1, monitorJdbcTemplate.queryForList("SHOW PARAMETERS LIKE 'memstore_limit_percentage'").size());
        // a start without multi-cluster arguments stays single-cluster
        assertFalse(ocpClusterProperty.isMultiClusterModeEnabled());
    }
}

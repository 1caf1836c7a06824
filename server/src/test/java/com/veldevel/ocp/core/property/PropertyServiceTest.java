/*
 * Starts a minimal Spring context holding only the datasource, SQL initialization and the three
 * property beans, so the seeded metadb rows and application config are the only sources. Tests
 * read typed values through PropertyService, PropertyManager and OcpMetaProperties, and check that
 * rows also reach the Environment. One test points PropertyService's private JdbcTemplate at an
 * unreachable database to check that a failed refresh keeps earlier values. Another pages the keys
 * of one zone group.
 */
package com.veldevel.ocp.core.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.sql.init.SqlInitializationAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Config properties come from the seeded metadb table (application.yml's datasource and schema scripts).
 */
@SpringBootTest(classes = PropertyServiceTest.Config.class)
class PropertyServiceTest {

    /**
     * SqlInitializationAutoConfiguration runs the configured schema scripts, so the table holds
     * its seeded rows by the time the property beans read it.
     */
    @Configuration
    @ImportAutoConfiguration({DataSourceAutoConfiguration.class, SqlInitializationAutoConfiguration.class})
    @Import({PropertyService.class, PropertyManager.class, OcpMetaProperties.class})
    static class Config {
    }

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    @Autowired
    private Environment environment;

    @Test
    void seededRowsAreReadAndTyped() {
        assertEquals("min_oblogservice_version,param_version,object_store_url",
                propertyService.getProperty("logservice.cluster.parameter.hidden.names"));
        assertFalse(propertyManager.isVpcModeEnabled());
        assertEquals(List.of("x86_64", "aarch64"), propertyManager.getOcpSupportedArchitecture());
        assertEquals("3306", ocpMetaProperties.getMonitorDbProperties().getPort());
        // rows are also visible to the environment, and unknown keys fall back to it
        assertEquals("sys_package", environment.getProperty("ocp.file.sys-package.bucket"));
        assertEquals("private", propertyService.getProperty("ocp.env"));
        // A key in neither the table nor the environment gives null rather than an exception.
        assertNull(propertyService.getProperty("no.such.key"));
    }

    @Test
    void failedRereadKeepsTheValuesLastRead() {
        // The original template is kept so the finally block can put it back; the other tests
        // share this context.
        Object jdbcTemplate = ReflectionTestUtils.getField(propertyService, "jdbcTemplate");
        // Loopback port 1 is expected to refuse connections, so every query made during the
        // refresh fails.
        ReflectionTestUtils.setField(propertyService, "jdbcTemplate",
                new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:1/none")));
        try {
            // The refresh reports an empty result, and neither the service's own values nor the
            // Environment loses what was read before.
            assertTrue(propertyService.refresh().isEmpty());
            assertEquals("sys_package", propertyService.getProperty("ocp.file.sys-package.bucket"));
            assertEquals("sys_package", environment.getProperty("ocp.file.sys-package.bucket"));
        } finally {
            // Restoring in finally keeps the shared context usable even when an assertion above
            // fails.
            ReflectionTestUtils.setField(propertyService, "jdbcTemplate", jdbcTemplate);
        }
    }

    @Test
    void azonePropertiesArePagedByKey() {
        // Page 0 of size 2 over the monitordb keys: five keys match in all and two are returned.
        Page<PropertyMeta> page = ocpMetaProperties.findAzoneProperties("monitordb", PageRequest.of(0, 2));
        assertEquals(5, page.getTotalElements());
        assertEquals(2, page.getContent().size());
        assertTrue(page.getContent().stream().allMatch(p -> p.getKey().startsWith("ocp.monitordb.")));
    }
}

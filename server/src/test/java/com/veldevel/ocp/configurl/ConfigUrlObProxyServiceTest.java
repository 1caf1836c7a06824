/*
 * Tests the document an obproxy cluster fetches from the config URL service. This covers which OB
 * clusters are listed, the URL templates, the masked database password and the version string.
 * Setup registers clusters c8 and c9 under id 1, reports root servers for c8 only, links proxyA to
 * c8 alone, and refreshes the cache so rows written by JDBC are seen. The version tests compare
 * full and version-only replies, then show the version moving when a new root-server report
 * arrives or when the metadb cluster name changes.
 */
package com.veldevel.ocp.configurl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.configurl.cache.ConfigServerCacheHolder;
import com.veldevel.ocp.configurl.model.ConfigUrlCommonRequestParams;
import com.veldevel.ocp.configurl.model.GetObProxyConfigParam;
import com.veldevel.ocp.configurl.model.ObProxyConfig;
import com.veldevel.ocp.configurl.model.ObProxyConfigWithTemplate;
import com.veldevel.ocp.core.OcpApplication;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The document an obproxy fetches from the config URL: the OB clusters linked to it and a version
 * that changes whenever the document it describes changes.
 */
@SpringBootTest(classes = OcpApplication.class)
class ConfigUrlObProxyServiceTest {

    /**
     * Root-server report for c8 with one leader; %s is the leader IP, so reporting another IP
     * changes the stored document.
     */
    private static final String RS_JSON = "{\"ObCluster\":\"c8\",\"ObClusterId\":1,\"Type\":\"PRIMARY\","
            + "\"RsList\":[{\"address\":\"%s:2882\",\"role\":\"LEADER\",\"sql_port\":2881}]}";

    @Autowired
    private ConfigUrlObProxyService obProxyService;

    @Autowired
    private ConfigUrlService configUrlService;

    @Autowired
    private ConfigServerCacheHolder cacheHolder;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void setUp() {
        for (String table : Arrays.asList("ob_tenant", "ob_cluster", "ob_cluster_group", "obproxy_ob_link",
                "obproxy_cluster")) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        // c9 is registered but never linked to proxyA, which is why lists below hold only c8.
        configUrlService.registerObRootService("c8", 1L);
        configUrlService.registerObRootService("c9", 1L);
        report("127.0.0.1");
        jdbcTemplate.update("INSERT INTO obproxy_cluster (name, status) VALUES ('proxyA', 'RUNNING')");
        jdbcTemplate.update("INSERT INTO obproxy_ob_link (obproxy_cluster_id, cluster_name, ob_cluster_id)"
                + " SELECT id, 'c8', 1 FROM obproxy_cluster WHERE name = 'proxyA'");
        // The link and proxy rows bypass the service, so the cache must be refreshed before any
        // lookup.
        cacheHolder.refreshCache();
    }

    private void report(String ip) {
        configUrlService.updateRootServer(ConfigUrlCommonRequestParams.builder().clusterName("c8").clusterId(1L)
                .version(2).build(), String.format(RS_JSON, ip));
    }

    /**
     * Fixed user and uid values; versionOnly asks the service for the version alone.
     */
    private static GetObProxyConfigParam param(boolean versionOnly) {
        return GetObProxyConfigParam.builder().obproxyClusterName("proxyA").userId("u").uid("1")
                .versionOnly(versionOnly).build();
    }

    @Test
    void configWithTemplate_listsLinkedClustersAndVersion() {
        ObProxyConfigWithTemplate config = obProxyService.getObProxyConfigWithTemplate(param(false));
        assertEquals(List.of("c8"), config.getObClusterList());
        assertTrue(config.getObRootServiceInfoUrlTemplateV2().contains("ObCluster=${ObCluster}"));
        assertTrue(config.getGetTenantInfoUrl().endsWith("ObproxyClusterName=proxyA"));
        // The database password in the reply is masked as "***".
        assertEquals("***", config.getObProxyDatabaseInfo().getPassword());

        // A version-only reply carries the same version but leaves the cluster list null.
        ObProxyConfigWithTemplate versionOnly = obProxyService.getObProxyConfigWithTemplate(param(true));
        assertEquals(config.getVersion(), versionOnly.getVersion());
        assertNull(versionOnly.getObClusterList());

        // A new leader IP changes the reported document, and with it the version.
        report("127.0.0.2");
        assertNotEquals(config.getVersion(), obProxyService.getObProxyConfigWithTemplate(param(true)).getVersion());
    }

    @Test
    void config_urlPerLinkedCluster_versionCoversDatabaseInfo() {
        ObProxyConfig config = obProxyService.getObProxyConfig(param(false));
        // The plain form gives one root-service URL per linked cluster, ending in the cluster name
        // as ObRegion.
        assertEquals(1, config.getObRootServiceInfoUrlList().size());
        assertTrue(config.getObRootServiceInfoUrlList().get(0).getObRootServiceInfoUrl().endsWith("&ObRegion=c8"));

        String templateVersion = obProxyService.getObProxyConfigWithTemplate(param(true)).getVersion();
        // The private metadbClusterName field is swapped by reflection and restored in finally,
        // since the service bean is shared across tests in the cached context.
        Object old = ReflectionTestUtils.getField(obProxyService, "metadbClusterName");
        try {
            ReflectionTestUtils.setField(obProxyService, "metadbClusterName", "anotherMeta");
            // Both versions change with the metadb cluster name, so each one covers the database
            // info as well as the cluster data.
            assertNotEquals(config.getVersion(), obProxyService.getObProxyConfig(param(true)).getVersion());
            assertNotEquals(templateVersion, obProxyService.getObProxyConfigWithTemplate(param(true)).getVersion());
        } finally {
            ReflectionTestUtils.setField(obProxyService, "metadbClusterName", old);
        }
    }
}

/*
 * Spring Boot tests of ObproxyService reading obproxy clusters from the metadb, and of
 * SystemOdpOperatorFactory building an operator for one of their servers. setUp empties the link,
 * server and cluster tables, then inserts proxy1 (RUNNING, two servers with different versions,
 * linked to cluster c1) and proxy2 (UNAVAILABLE, with no servers or links). Each test reads only
 * these rows, and the fixed name, status and version values drive the expected results.
 */
package com.veldevel.ocp.obproxyops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Obproxy clusters as other parts read them (binlog service links, report center), and the ODP
 * operator built for one of their servers, which reaches the proxy stand-in of the driver.
 */
@SpringBootTest(classes = OcpApplication.class)
class ObproxyServiceTest {

    @Autowired
    private ObproxyService obproxyService;

    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Metadb id of proxy1, the only cluster with servers and a link.
     */
    private long proxyId;

    @BeforeEach
    void setUp() {
        // Empties each table in full; rows that reference a cluster are deleted before the
        // clusters themselves.
        for (String table : Arrays.asList("obproxy_ob_link", "obproxy_server", "obproxy_cluster")) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        proxyId = insertCluster("proxy1", "RUNNING");
        insertServer(proxyId, "127.0.0.1", "4.2.3.0");
        insertServer(proxyId, "127.0.0.1", "4.2.1.0");
        // Links proxy1 to the OB cluster named c1 with cluster id 11, which the name filter and
        // getObLinks assertions use.
        jdbcTemplate.update("INSERT INTO obproxy_ob_link (obproxy_cluster_id, cluster_id, cluster_name, ob_cluster_id)"
                + " VALUES (?, 11, 'c1', 1)", proxyId);
        insertCluster("proxy2", "UNAVAILABLE");
    }

    private long insertCluster(String name, String status) {
        jdbcTemplate.update("INSERT INTO obproxy_cluster (name, work_mode, address, port, status, sys_password)"
                + " VALUES (?, 'CONFIG_URL', '127.0.0.1', 3306, ?, 'ocp')", name, status);
        // The id is looked up by name, so cluster names must stay unique within a run.
        return jdbcTemplate.queryForObject("SELECT id FROM obproxy_cluster WHERE name = ?", Long.class, name);
    }

    private void insertServer(long clusterId, String ip, String version) {
        jdbcTemplate.update("INSERT INTO obproxy_server (cluster_id, ip, sql_port, version, status)"
                + " VALUES (?, ?, 3306, ?, 'RUNNING')", clusterId, ip, version);
    }

    @Test
    void getClusterWithServersAndLinks() {
        ObproxyClusterEntity entity = obproxyService.nullSafeGetCluster(proxyId);
        assertEquals("proxy1", entity.getName());
        assertEquals(2, entity.getServers().size());

        ObproxyCluster cluster = obproxyService.getObproxyCluster(proxyId);
        assertEquals(ObproxyClusterStatus.RUNNING, cluster.getClusterStatus());
        assertEquals(ObproxyWorkMode.CONFIG_URL, cluster.getWorkMode());
        // The lower of the two server versions inserted in setUp.
        assertEquals("4.2.1.0", cluster.getMinVersion());
        assertEquals(2, cluster.getVersions().size());
        assertEquals(11L, cluster.getObLinks().get(0).getClusterId());
        assertEquals(ObproxyServerStatus.RUNNING, cluster.getObproxies().get(0).getStatus());

        // -1 matches no generated id, so the lookup throws with the cluster-not-found code instead
        // of returning null.
        NotFoundException ex = assertThrows(NotFoundException.class, () -> obproxyService.nullSafeGetCluster(-1L));
        assertEquals(ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, ex.getErrorCode());
    }

    @Test
    void listClusters_filtersAndUnpaged() {
        // An empty filter with an unpaged request returns both clusters.
        List<ObproxyCluster> all = obproxyService.listObproxyClusters(new ListObproxyClusterParam(),
                Pageable.unpaged()).getContent();
        assertEquals(2, all.size());

        // Only proxy1 has a link to c1, so the filter by OB cluster name excludes proxy2.
        ListObproxyClusterParam linkedToC1 = ListObproxyClusterParam.builder().obClusterName("c1").build();
        List<ObproxyCluster> linked = obproxyService.listObproxyClusters(linkedToC1, Pageable.unpaged()).getContent();
        assertEquals(List.of("proxy1"), linked.stream().map(ObproxyCluster::getName).toList());

        // Both names contain proxy, so the count of 1 comes from the status filter; the upper-case
        // PROXY still matching shows the name match ignores case.
        ListObproxyClusterParam running = ListObproxyClusterParam.builder()
                .status(List.of(ObproxyClusterStatus.RUNNING)).name("PROXY").build();
        assertEquals(1, obproxyService.listObproxyClusters(running, Pageable.unpaged()).getTotalElements());
    }

    @Test
    void systemOdpOperatorReachesServer() {
        ObproxyClusterEntity entity = obproxyService.nullSafeGetCluster(proxyId);
        // Either server will do, since both use the same IP and port.
        OdpOperator operator = systemOdpOperatorFactory.createOdpOperator(entity.getServers().iterator().next());
        // checkConnection has to return without throwing before the version probe is checked.
        operator.checkConnection();
        assertTrue(operator.tryGetProxyVersion().isPresent());
    }
}

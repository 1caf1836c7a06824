package com.veldevel.ocp.odpsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpObCluster;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.odpsdk.model.SecurityConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ODP admin SQL against the proxy stand-in of the jdbc:oceanbase driver (tables of the
 * obproxy_standin database on this machine's MariaDB).
 */
class OdpJdbcOperatorTest {

    private OdpJdbcOperator operator;

    @BeforeEach
    void setUp() {
        operator = new OdpJdbcOperator(props("ocp"));
        // The init_sql row is not removed here, yet its test expects one row after setting it, so
        // repeated runs depend on setParameter replacing the existing value.
        operator.update("delete from proxy_config where name like ?", "test_%");
        operator.execute("DELETE FROM obproxy_standin.proxycluster");
    }

    /**
     * Only the password varies, so the wrong-password test differs from the others in that one
     * field alone.
     */
    private static ConnectProperties props(String password) {
        return ConnectProperties.builder().address("127.0.0.1").port(3306).username("root@proxysys")
                .password(password).build();
    }

    @Test
    void setGlobalParameter_showsInProxyConfig() {
        operator.setParameter("init_sql", "set @a = 1");

        List<OdpParameter> params = operator.listParametersByKey("init_sql");
        assertEquals(1, params.size());
        assertEquals("set @a = 1", params.get(0).getValue());
        assertEquals(ConfigLevel.LEVEL_GLOBAL, params.get(0).getConfigLevel());
        // LIKE matches substrings; by key keeps exact names only
        assertTrue(operator.listParametersLike("_sql").stream().anyMatch(p -> "init_sql".equals(p.getName())));
        // A key containing a semicolon and a space is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> operator.setParameter("init_sql; drop", "x"));
    }

    @Test
    void layeredParameter_setGetListDelete() {
        OdpParameter tenantParam = OdpParameter.builder().name("test_binlog_ip").value("127.0.0.1:2983")
                .clusterName("c1").tenantName("t1").configLevel(ConfigLevel.LEVEL_TENANT).build();
        // The same name, cluster, tenant and level is set twice; the single tenant-level row
        // expected below, holding the second value, shows that the second set replaces the first.
        operator.setParameter(tenantParam);
        tenantParam.setValue("127.0.0.2:2983");
        operator.setParameter(tenantParam);
        // Same name at cluster level, which is kept as a separate row from the tenant-level one.
        operator.setParameter(OdpParameter.builder().name("test_binlog_ip").value("c")
                .clusterName("c1").configLevel(ConfigLevel.LEVEL_CLUSTER).build());

        List<OdpParameter> tenantLevel = operator.getLayeredParameter(QueryLayeredParameterInput.builder()
                .name("test_binlog_ip").clusterName("c1").tenantName("t1").configLevel(ConfigLevel.LEVEL_TENANT)
                .build());
        assertEquals(1, tenantLevel.size());
        assertEquals("127.0.0.2:2983", tenantLevel.get(0).getValue());
        assertEquals(ConfigLevel.LEVEL_TENANT, tenantLevel.get(0).getConfigLevel());

        // the stand-in's version (4.2.3.0) supports layered parameters: the list is the table's rows
        List<String> listed = operator.listParameters().stream().map(OdpParameter::getName)
                .collect(Collectors.toList());
        // One row per level: the tenant-level and the cluster-level test_binlog_ip.
        assertEquals(2, listed.stream().filter("test_binlog_ip"::equals).count());

        // Deleting the tenant-level row leaves the cluster-level row in place, as the two lookups
        // below check.
        tenantLevel.forEach(operator::deleteParameter);
        assertTrue(operator.getLayeredParameter(QueryLayeredParameterInput.builder().name("test_binlog_ip")
                .clusterName("c1").tenantName("t1").configLevel(ConfigLevel.LEVEL_TENANT).build()).isEmpty());
        assertEquals(1, operator.getLayeredParameter(QueryLayeredParameterInput.builder().name("test_binlog_ip")
                .clusterName("c1").configLevel(ConfigLevel.LEVEL_CLUSTER).build()).size());
    }

    @Test
    void probe_versionBinInfoAndClusters() {
        operator.checkConnection();
        // The version string comes from the bin info query.
        assertEquals("4.2.3.0", operator.queryBinInfo().getVersionInfo());
        assertTrue(operator.tryGetProxyVersion().isPresent());

        // A proxycluster row written directly is what queryObClusters returns; ob_cluster_id comes
        // back as the string 7.
        operator.execute("INSERT INTO obproxy_standin.proxycluster (cluster_name, ob_cluster_id, rs_url, rs_address,"
                + " role, replica_type) VALUES ('c1', '7', 'http://127.0.0.1:8080/services', '127.0.0.1:2882',"
                + " 'PRIMARY', 'FULL')");
        List<OdpObCluster> clusters = operator.queryObClusters();
        assertEquals(1, clusters.size());
        assertEquals("c1", clusters.get(0).getClusterName());
        assertEquals("7", clusters.get(0).getObClusterId());
        assertEquals("PRIMARY", clusters.get(0).getRole());
    }

    @Test
    void checkConnection_wrongPassword_failsWithoutPasswordInMessage() {
        // The wrong password must not appear in the exception message, and tryGetProxyVersion
        // returns empty instead of throwing.
        OdpJdbcOperator bad = new OdpJdbcOperator(props("not-the-password"));
        OdpConnectFailedException ex = assertThrows(OdpConnectFailedException.class, bad::checkConnection);
        assertFalse(ex.getMessage().contains("not-the-password"));
        assertFalse(bad.tryGetProxyVersion().isPresent());
    }

    @Test
    void setSecurityConfig_writesJson() {
        // The config is stored as a JSON row under APP_NAME obproxy and VERSION 1, with caPath
        // under key CA and privateKeyPath under privateKey; each assertion passes the JSON as its
        // failure message.
        operator.setSecurityConfig(SecurityConfig.builder().sourceType("FILE").caPath("/ca.pem")
                .serverCertPath("/cert.pem").privateKeyPath("/key.pem").build());
        String json = operator.queryForObject(
                "SELECT CONFIG_VAL FROM obproxy_standin.security_config WHERE APP_NAME = 'obproxy' AND VERSION = '1'",
                (rs, i) -> rs.getString(1));
        assertTrue(json.contains("\"CA\":\"/ca.pem\""), json);
        assertTrue(json.contains("\"privateKey\":\"/key.pem\""), json);
    }
}

package com.veldevel.ocp.perf.platform.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.property.ConfigsOfOas;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditRawStatAccess;
import com.veldevel.ocp.perf.data.access.sql.SqlAuditStatDebugAccess;
import com.veldevel.ocp.perf.platform.DataPlatformConfigs;
import com.veldevel.ocp.perf.platform.internal.access.meta.MetaInfoAccessService;
import com.veldevel.ocp.perf.platform.internal.access.sql.SqlAuditRawStatApiAccessImpl;
import com.veldevel.ocp.perf.platform.internal.access.sql.SqlAuditStatDebugApiAccessImpl;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlAuditRawStatList;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextMissing;
import com.veldevel.ocp.perf.sql.monitordb.param.SqlAuditStatTestParam;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.stubs.dataplatform.DataPlatformStandIn;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * With ocp.env=oas the cloud cluster/tenant metadata, the credentials and the data-platform accessors answer
 * from the data platform (its stand-in), through the HTTP client and its {Success, Data, Message} envelope.
 */
@SpringJUnitConfig(OasCloudPlatformTest.Config.class)
@TestPropertySource(properties = {"ocp.env=oas", "ocp.oas.monitor.password=monitor-pwd"})
class OasCloudPlatformTest {

    @Configuration
    @Import({OasPlatformConfiguration.class, MetaInfoAccessService.class, DataPlatformConfigs.class, ConfigsOfOas.class,
            BeanUtils.class, SqlAuditRawStatApiAccessImpl.class, SqlAuditStatDebugApiAccessImpl.class})
    static class Config {
    }

    static final DataPlatformStandIn STAND_IN;

    static {
        try {
            STAND_IN = new DataPlatformStandIn("127.0.0.1", 0, "", "");
            STAND_IN.put("/meta", "{\"ObClusterId\":100,\"ClusterName\":\"c1\",\"ObVersion\":\"4.2.1\",\"VpcName\":\"v\","
                    + "\"ObTenantList\":[{\"ObTenantId\":1001,\"TenantName\":\"t1\",\"TenantMode\":\"MYSQL\"}],"
                    + "\"ObZoneList\":[{\"ZoneName\":\"z1\",\"ZoneStatus\":\"ACTIVE\",\"MergeStatus\":\"IDLE\",\"ObServerList\":[{\"ObServerId\":21,\"SvrIp\":\"127.0.0.5\","
                    + "\"SvrPort\":2882,\"ServerStatus\":\"ACTIVE\"}]}]}");
            STAND_IN.put("/sqlaudit", "[{\"ObClusterId\":100,\"ClusterName\":\"c1\",\"ObTenantId\":1001,\"SqlId\":\"q1\","
                    + "\"StartTimeUs\":1000,\"EndTimeUs\":2000,\"Executions\":3},{\"ObClusterId\":100,\"ClusterName\":\"c1\","
                    + "\"ObTenantId\":1001,\"SqlId\":\"q2\",\"StartTimeUs\":5000,\"EndTimeUs\":6000,\"Executions\":1}]");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void dataPlatform(DynamicPropertyRegistry registry) {
        registry.add("ocp.oas.data-platform.site-url", () -> "http://127.0.0.1:" + STAND_IN.port());
    }

    @AfterAll
    static void stop() {
        STAND_IN.close();
    }

    @Autowired
    ClusterDaoManager clusterDaoManager;
    @Autowired
    TenantDaoManager tenantDaoManager;
    @Autowired
    CredentialService credentialService;
    @Autowired
    SqlAuditRawStatAccess rawStatAccess;
    @Autowired
    SqlAuditStatDebugAccess debugAccess;

    @Test
    void cloudClusterAndTenantMetadata() {
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        assertEquals(1, clusters.size());
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(100L);
        assertEquals("c1", cluster.getName());
        assertEquals("127.0.0.5", cluster.getServers().get(0).getIp());
        assertEquals("t1", tenantDaoManager.listTenant(100L).get(0).getName());
        assertThrows(RuntimeException.class, () -> clusterDaoManager.nullSafeGetCluster(999L));
    }

    @Test
    void cloudCredentials() {
        assertEquals("monitor-pwd", credentialService.acquireObPassword("c1", "sys", "ocp_monitor"));
        assertEquals(List.of("monitor-pwd"), credentialService.findAllObJdbcPasswords("c1", "sys", "ocp_monitor"));
    }

    @Test
    void httpCallerReadsTheEnvelope() {
        DataPlatformHttpCaller caller = new DataPlatformHttpCaller("", "", 1000, 1000);
        URI noAction = URI.create("http://127.0.0.1:" + STAND_IN.port() + "/meta");
        assertThrows(BadRequestException.class, () -> caller.getForList(noAction, Object.class));
        URI closed = URI.create("http://127.0.0.1:1/meta?Action=QueryAllClusterMeta");
        assertThrows(RuntimeException.class, () -> caller.getForList(closed, Object.class));
    }

    @Test
    void dataPlatformAccessorsSendTheirActions() {
        List<SqlAuditRawStatEntity> rows = rawStatAccess.queryList(QuerySqlAuditRawStatList.builder().obClusterId(100L)
                .clusterName("c1").obTenantId(1001L).startTimeUs(0L).endTimeUs(3000L).build());
        assertEquals(List.of("q1"), rows.stream().map(SqlAuditRawStatEntity::getSqlId).toList());
        assertEquals(3L, rows.get(0).exec);

        debugAccess.queryAllFromSqlText(new QuerySqlTextMissing());
        debugAccess.queryTenantTopForReport(new SqlAuditStatTestParam());
        debugAccess.queryClusterTopForReport(new SqlAuditStatTestParam());
        List<String> actions = STAND_IN.requests().stream().map(DataPlatformStandIn.Request::action).toList();
        assertEquals(List.of("queryAllFromSqlText", "queryTenantTopForReport", "queryClusterTopForReport"),
                actions.subList(actions.size() - 3, actions.size()));
    }
}

/*
 * Tests the config URL service against the metadb and its cache, both by direct calls and over
 * HTTP on /services with a random port. Clusters are registered by name and id and then report
 * their root servers as JSON. A lookup by name alone returns the primary, by name with a null id
 * returns every id, and by name and id returns one. Further tests cover region and IDC info,
 * taking a cluster offline, unregistering, deleting everything under a name, and the tenant
 * service-name registry with its cache. Tables are emptied and the cache refreshed both before and
 * after every test, so cached entries cannot leak between tests.
 */
package com.veldevel.ocp.configurl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.configurl.cache.ConfigServerCacheHolder;
import com.veldevel.ocp.configurl.model.ConfigUrlCommonRequestParams;
import com.veldevel.ocp.configurl.model.DeleteObRootServiceInfoResult;
import com.veldevel.ocp.configurl.model.DeleteObTenantInfoParam;
import com.veldevel.ocp.configurl.model.GetAllServiceNameParam;
import com.veldevel.ocp.configurl.model.GetServiceNameInfoParam;
import com.veldevel.ocp.configurl.model.ModifyObTenantInfoParam;
import com.veldevel.ocp.configurl.model.ObClusterIdcInfo;
import com.veldevel.ocp.configurl.model.RegisterObTenantInfoParam;
import com.veldevel.ocp.configurl.model.ServiceNameInfo;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;
import com.veldevel.ocp.core.exception.BadRequestException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The config URL service over the metadb: clusters report their root servers, the service answers
 * root service and IDC lookups, and keeps the tenant/service-name registry.
 */
@SpringBootTest(classes = OcpApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ConfigUrlServiceTest {

    private static final String RS_JSON = "{\"ObCluster\":\"%s\",\"ObClusterId\":%d,\"ObRegion\":\"%s\","
            + "\"ObRegionId\":%d,\"Type\":\"%s\",\"RsList\":[{\"address\":\"127.0.0.1:2882\",\"role\":\"LEADER\","
            + "\"sql_port\":2881}],\"ReadonlyRsList\":[]}";

    @Autowired
    private ConfigUrlService configUrlService;

    @Autowired
    private ConfigServerCacheHolder cacheHolder;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private TestRestTemplate rest;

    /**
     * Runs after each test as well, so the next test class sharing this database also finds these
     * tables and the cache empty.
     */
    @BeforeEach
    @AfterEach
    void cleanUp() {
        for (String table : Arrays.asList("ob_tenant", "ob_zone", "ob_cluster", "ob_cluster_group",
                "ob_cluster_idx_id", "obproxy_ob_link", "obproxy_cluster")) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
        cacheHolder.refreshCache();
    }

    /**
     * Version-2 parameters carry the cluster id; a null id asks for every id under the name.
     */
    private static ConfigUrlCommonRequestParams v2(String name, Long id) {
        return ConfigUrlCommonRequestParams.builder().clusterName(name).clusterId(id).version(2).build();
    }

    /**
     * Version-1 parameters carry only the cluster name, as in the old ObRegion lookups.
     */
    private static ConfigUrlCommonRequestParams v1(String name) {
        return ConfigUrlCommonRequestParams.builder().clusterName(name).build();
    }

    private static String rsJson(String name, long id, String type) {
        return String.format(RS_JSON, name, id, name, id, type);
    }

    /**
     * Registers the name and id pair first, then sends the v2 report for it; every test builds its
     * clusters in this order.
     */
    private void registerAndReport(String name, long id, String type) {
        configUrlService.registerObRootService(name, id);
        configUrlService.updateRootServer(v2(name, id), rsJson(name, id, type));
    }

    @Test
    void registerReportAndLookUpRootService() {
        // Same name under two ids, so c1 has a primary (id 1) and a standby (id 2).
        registerAndReport("c1", 1L, "PRIMARY");
        registerAndReport("c1", 2L, "STANDBY");

        @SuppressWarnings("unchecked")
        List<RootServerInfoV2> all = (List<RootServerInfoV2>) configUrlService
                .getRootServiceInfo(v2("c1", null), false).getData();
        assertEquals(2, all.size());
        assertEquals(1L, all.get(0).getObClusterId(), "primary first");
        assertEquals("127.0.0.1:2882", all.get(0).getRsList().get(0).getAddress());
        assertTrue(all.get(0).getTimestamp() > 1_000_000_000_000_000L, "timestamp in microseconds");

        RootServerInfoV2 standby = (RootServerInfoV2) configUrlService
                .getRootServiceInfo(v2("c1", 2L), false).getData();
        assertEquals("STANDBY", standby.getTypeValue());
        // A name-only lookup returns the primary, id 1, although the standby was reported last.
        RootServerInfoV2 v1 = (RootServerInfoV2) configUrlService.getRootServiceInfo(v1("c1"), false).getData();
        assertEquals(1L, v1.getObClusterId());

        // the stored document is the re-serialized report and parses back
        String stored = jdbcTemplate.queryForObject(
                "SELECT rootserver_json FROM ob_cluster WHERE name = 'c1' AND ob_cluster_id = 2", String.class);
        assertEquals("STANDBY", RootServerInfoV2.fromRootserverJson(stored).getTypeValue());

        BadRequestException ex = assertThrows(BadRequestException.class,
                () -> configUrlService.getRootServiceInfo(v1("nosuch"), false));
        assertEquals(ErrorCodes.CONFIGURL_OB_CLUSTER_NOT_EXIST, ex.getErrorCode());
        // Registering an existing name and id pair again is refused.
        assertThrows(BadRequestException.class, () -> configUrlService.registerObRootService("c1", 1L));
    }

    /** The config URL as clusters and proxies call it over HTTP. */
    @Test
    void servicesUrlReportsAndLooksUp() {
        // Over HTTP the action and cluster come from the query string. The POST body is the
        // report, and a GET on the same URL reads the stored document back.
        configUrlService.registerObRootService("c8", 8L);
        String v2 = "/services?Action=ObRootServiceInfo&User_ID=a&UID=b&version=2&ObCluster=c8&ObClusterId=8";
        assertEquals(200, rest.postForEntity(v2, rsJson("c8", 8L, "PRIMARY"), JsonNode.class).getStatusCode().value());
        assertEquals("127.0.0.1:2882", rest.getForObject(v2, JsonNode.class).at("/Data/RsList/0/address").asText());
        // The v1 form looks up by ObRegion and returns the region id 8 from the stored report.
        JsonNode v1 = rest.getForObject("/services?Action=ObRootServiceInfo&ObRegion=c8", JsonNode.class);
        assertEquals(8L, v1.at("/Data/ObRegionId").asLong());

        configUrlService.registerObTenantInfo(tenant("c8", "t1", "svc8"));
        // Service names are passed comma-separated in one parameter.
        JsonNode tenants = rest.getForObject("/services?Action=GetObTenantInfoByServiceNames&ServiceNames=svc8,x",
                JsonNode.class);
        assertEquals("t1", tenants.at("/Data/serviceNameData/0/tenantInfoList/0/tenantName").asText());

        // An unknown cluster becomes HTTP 400 whose body holds the error code name and an English
        // message.
        ResponseEntity<JsonNode> unknown = rest.getForEntity("/services?Action=ObRootServiceInfo&ObRegion=nosuch",
                JsonNode.class);
        assertEquals(400, unknown.getStatusCode().value());
        assertEquals("CONFIGURL_OB_CLUSTER_NOT_EXIST", unknown.getBody().at("/error/code").asText());
        assertEquals("The cluster does not exist.", unknown.getBody().at("/error/message").asText());
    }

    @Test
    void reportV1StoresBodyAsReceived_andRejectsOtherClusterName() {
        // A v1 report overwrites c2 with a body stored byte for byte, unlike v2 reports, which are
        // re-serialized.
        registerAndReport("c2", 5L, "PRIMARY");
        String body = "{\"ObRegion\":\"c2\",\"ObRegionId\":5,\"RsList\":[{\"address\":\"127.0.0.2:2882\"}]}";
        configUrlService.updateRootServer(v1("c2"), body);

        assertEquals(body, jdbcTemplate.queryForObject("SELECT rootserver_json FROM ob_cluster WHERE name = 'c2'",
                String.class));
        // Lookups then parse the verbatim body, so they see the new address 127.0.0.2.
        RootServerInfoV2 info = (RootServerInfoV2) configUrlService.getRootServiceInfo(v1("c2"), false).getData();
        assertEquals("127.0.0.2:2882", info.getRsList().get(0).getAddress());

        // A v2 report whose ObCluster is not the cluster named in the request is refused as an
        // invalid parameter.
        BadRequestException ex = assertThrows(BadRequestException.class,
                () -> configUrlService.updateRootServer(v2("c2", 5L), rsJson("other", 5L, "PRIMARY")));
        assertEquals(ErrorCodes.CONFIGURL_INVALID_PARAMETER, ex.getErrorCode());
    }

    @Test
    void regionAndIdcInfo() {
        registerAndReport("c3", 3L, "PRIMARY");
        Long id = jdbcTemplate.queryForObject("SELECT id FROM ob_cluster WHERE name = 'c3'", Long.class);
        // The zones hang off ob_cluster's own row id, not ob_cluster_id. Three zones span two
        // regions: r1 with idc1 and idc2, and r2 with idc3.
        jdbcTemplate.update("INSERT INTO ob_zone (cluster_id, name, idc_name, region_name) VALUES"
                + " (?, 'z1', 'idc1', 'r1'), (?, 'z2', 'idc2', 'r1'), (?, 'z3', 'idc3', 'r2')", id, id, id);

        // The second argument asks for the region map, grouped as region name to a set of IDC
        // names.
        RootServerInfoV2 info = (RootServerInfoV2) configUrlService.getRootServiceInfo(v2("c3", 3L), true).getData();
        assertEquals(Set.of("idc1", "idc2"), info.getRegion().get("r1"));
        assertEquals(Set.of("idc3"), info.getRegion().get("r2"));

        // The IDC lookup by name alone reports region id 3 and all three IDCs.
        ObClusterIdcInfo idcInfo = (ObClusterIdcInfo) configUrlService.getObIdcRegionInfo(v1("c3")).getData();
        assertEquals(3L, idcInfo.getObRegionId());
        assertEquals(3, idcInfo.getIdcList().size());
    }

    @Test
    void offlineUnregisterAndDeleteByName() {
        registerAndReport("c4", 1L, "PRIMARY");
        registerAndReport("c4", 2L, "STANDBY");
        registerAndReport("c5", 1L, "PRIMARY");
        configUrlService.registerObTenantInfo(tenant("c5", "t1", "svc1"));

        // Takes the standby, id 2, of c4 offline; the primary, id 1, stays.
        configUrlService.deleteRootServiceInfo(v2("c4", 2L));
        // the offline cluster leaves the cache through the refresh event
        assertEquals(1, ((List<?>) configUrlService.getRootServiceInfo(v2("c4", null), false).getData()).size());
        // A name-only delete for c4 is refused with BadRequestException.
        assertThrows(BadRequestException.class, () -> configUrlService.deleteRootServiceInfo(v1("c4")));

        // Unregistering the primary leaves c4 with no id that can be looked up.
        configUrlService.unregisterObRootService("c4", 1L);
        assertThrows(BadRequestException.class, () -> configUrlService.getRootServiceInfo(v2("c4", 1L), false));

        // Deleting c5 by name removes its one root-service record, its one tenant and its one
        // cluster group, and reports each count.
        DeleteObRootServiceInfoResult result = configUrlService.deleteObRootServiceInfoByClusterName("c5");
        assertEquals(1, result.getDeletedRsInfoCount());
        assertEquals(1, result.getDeleteTenantCount());
        assertEquals(1, result.getDeleteClusterGroupCount());
        assertThrows(BadRequestException.class, () -> configUrlService.getRootServiceInfo(v1("c5"), false));
    }

    /**
     * Every tenant built here has id 1001 and role "primary"; only cluster, name and service name
     * vary.
     */
    private static RegisterObTenantInfoParam tenant(String cluster, String name, String serviceName) {
        return RegisterObTenantInfoParam.builder().clusterName(cluster).tenantName(name).tenantId(1001L)
                .role("primary").serviceName(serviceName).build();
    }

    /**
     * Looks up tenants by service names with no proxy cluster given.
     */
    private List<ServiceNameInfo> byServiceNames(String... names) {
        return configUrlService.getObTenantInfoByServiceNames(GetServiceNameInfoParam.builder()
                .serviceNames(Arrays.asList(names)).build()).getServiceNameData();
    }

    @Test
    void tenantServiceNameRegistry() {
        registerAndReport("c6", 1L, "PRIMARY");
        configUrlService.registerObTenantInfo(tenant("c6", "t1", "svc1"));
        configUrlService.registerObTenantInfo(tenant("c6", "t2", "svc2"));
        // A second registration of t1 in c6 is refused even under a new service name.
        assertThrows(BadRequestException.class, () -> configUrlService.registerObTenantInfo(tenant("c6", "t1", "x")));

        // "SVC1" finds "svc1", so the lookup ignores case.
        List<ServiceNameInfo> found = byServiceNames("SVC1");
        assertEquals(1, found.size());
        assertEquals("t1", found.get(0).getTenantInfoList().get(0).getTenantName());
        // The full list holds both registered names, in this order.
        assertEquals(List.of("svc1", "svc2"),
                configUrlService.getAllServiceNames(new GetAllServiceNameParam()).getServiceNames());

        // renaming replaces the cached tenant rather than adding a second one
        configUrlService.modifyObTenantInfo(ModifyObTenantInfoParam.builder().clusterName("c6").tenantName("t1")
                .serviceName("svc1b").role("standby").build());
        assertTrue(byServiceNames("svc1").isEmpty());
        // The role is given in lower case but returned upper-case.
        assertEquals("STANDBY", byServiceNames("svc1b").get(0).getTenantInfoList().get(0).getRole());

        // an empty service name clears it; lookups of other names still work
        configUrlService.modifyObTenantInfo(ModifyObTenantInfoParam.builder().clusterName("c6").tenantName("t2")
                .serviceName("").build());
        // An empty service name is stored as NULL, not as "".
        assertNull(jdbcTemplate.queryForObject("SELECT service_name FROM ob_tenant WHERE name = 't2'", String.class));
        // Only svc1b is found, so t2 no longer answers to svc2.
        assertEquals(1, byServiceNames("svc1b", "svc2").size());
        assertEquals(List.of("svc1b"),
                configUrlService.getAllServiceNames(new GetAllServiceNameParam()).getServiceNames());

        // Deleting the tenant also drops it from the service-name cache.
        configUrlService.deleteObTenantInfo(new DeleteObTenantInfoParam("c6", "t1"));
        assertTrue(byServiceNames("svc1b").isEmpty());
    }

    @Test
    void serviceNamesOfUnknownProxyCluster_fail() {
        // Naming a proxy cluster that does not exist fails with OBPROXY_CLUSTER_NOT_FOUND before
        // any service name is looked up.
        BadRequestException ex = assertThrows(BadRequestException.class,
                () -> configUrlService.getObTenantInfoByServiceNames(GetServiceNameInfoParam.builder()
                        .obproxyClusterName("nosuch").serviceNames(List.of("a")).build()));
        assertEquals(ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, ex.getErrorCode());
    }

    @Test
    void cacheRefresh_picksUpNewAndDropsDeletedClusters() {
        // A row written straight by JDBC is not in the cache until the next refresh.
        jdbcTemplate.update("INSERT INTO ob_cluster (name, ob_cluster_id, type, rootserver_json) VALUES"
                + " ('c7', 1, 'PRIMARY', ?)", rsJson("c7", 1L, "PRIMARY"));
        cacheHolder.refreshCache();
        assertTrue(cacheHolder.getAllObClusterNames().contains("c7"));
        String before = cacheHolder.getRootServerInfo("c7", 1L).get(0);

        jdbcTemplate.update("UPDATE ob_cluster SET rootserver_json = ? WHERE name = 'c7'",
                rsJson("c7", 1L, "STANDBY"));
        // The per-cluster refresh event reloads c7 alone, so the cached document now reflects the
        // STANDBY report.
        cacheHolder.onRefreshClusterCacheEvent(
                new com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent("c7"));
        assertTrue(!before.equals(cacheHolder.getRootServerInfo("c7", 1L).get(0)));

        // A full refresh also drops clusters whose rows were deleted outside the service.
        jdbcTemplate.update("DELETE FROM ob_cluster WHERE name = 'c7'");
        cacheHolder.refreshCache();
        assertTrue(!cacheHolder.getAllObClusterNames().contains("c7"));
    }
}

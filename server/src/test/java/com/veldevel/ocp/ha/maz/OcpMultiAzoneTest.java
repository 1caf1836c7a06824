/*
 * Runs the application with multi-zone mode on and checks zone lookup, the server heartbeat
 * daemon, per-zone parameters and address resolution by host. Before Spring starts, the Zones
 * initializer builds the metadb schema, inserts two zones and sets this process's current-zone
 * variable, which the multi-zone service validates in init. setUp removes the zone configs, hosts,
 * IDC links and IDCs the tests create, and clearEnv drops the variable after all tests. The short
 * heartbeat intervals keep the daemon checks within waitFor's ten seconds. DirtiesContext discards
 * this context afterwards, so no other class reuses it.
 */
package com.veldevel.ocp.ha.maz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.ha.maz.model.OcpAzoneOverview;
import com.veldevel.ocp.ha.maz.model.OcpAzoneParameterGroup;
import com.veldevel.ocp.ha.maz.request.AzoneParameterSetValuesRequest;
import com.veldevel.ocp.ha.maz.request.AzoneParameterSetValuesRequest.AzoneParameterSetValuesEntry;
import com.veldevel.ocp.ha.maz.request.AzoneSetParametersRequest;
import com.veldevel.ocp.ha.maz.request.AzoneSetParametersRequest.AzoneSetParametersEntry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;

/**
 * Multi-availability-zone mode switched on: ocp.multi-az.enabled and OCP_CURRENT_AZONE_NAME, with the zones
 * the bootstrap would have written (maz_azone) present before Spring starts.
 */
@SpringBootTest(classes = OcpApplication.class, properties = {
        "ocp.multi-az.enabled=true",
        "ocp.multi-az.server-heartbeat-interval=300ms",
        "ocp.multi-az.server-expired-interval=1s"})
@ContextConfiguration(initializers = OcpMultiAzoneTest.Zones.class)
@DirtiesContext
class OcpMultiAzoneTest {

    // The zone names are fixed and inserted with INSERT IGNORE, so reruns find the same rows.
    static final String AZ1 = "mazt-az1";
    static final String AZ2 = "mazt-az2";
    static final String ENV = "OCP_CURRENT_AZONE_NAME";

    /**
     * Before the context starts: the metadb schema, the two zones, and this process's OCP_CURRENT_AZONE_NAME.
     */
    static class Zones implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            ConfigurableEnvironment env = context.getEnvironment();
            // A plain DriverManagerDataSource built from the raw properties, because no datasource
            // bean exists yet while the initializer runs.
            DriverManagerDataSource ds = new DriverManagerDataSource(env.getProperty("spring.datasource.url"),
                    env.getProperty("spring.datasource.username"), env.getProperty("spring.datasource.password"));
            try {
                // classpath* collects the matching scripts from every classpath root.
                Resource[] scripts = new PathMatchingResourcePatternResolver()
                        .getResources("classpath*:schema/metadb/*.sql");
                // Sorted by file name, so the scripts run in name order whatever order the
                // resolver returned them in.
                Arrays.sort(scripts, (a, b) -> a.getFilename().compareTo(b.getFilename()));
                // Creates the tables the zone insert below writes into.
                new ResourceDatabasePopulator(scripts).execute(ds);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // INSERT IGNORE turns key violations into skipped rows instead of errors.
            new JdbcTemplate(ds).update("INSERT IGNORE INTO maz_azone (name, description) VALUES (?, 'z1'), (?, 'z2')",
                    AZ1, AZ2);
            // Set after the zones exist, so that AZ1 becomes this server's zone.
            setEnv(ENV, AZ1);
        }
    }

    @Autowired
    private OcpMultiAzoneServiceImpl multiAzoneService;

    @Autowired
    private OcpAzoneServiceImpl azoneService;

    @Autowired
    private OcpAzoneDaemonService daemonService;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private IdcRepository idcRepository;

    @Autowired
    private RefreshScope refreshScope;

    @Autowired
    private ConfigurableEnvironment environment;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private long az1;
    private long az2;

    @BeforeEach
    void setUp() {
        // Ids are read by name because the zones were inserted without explicit ids.
        az1 = jdbcTemplate.queryForObject("SELECT id FROM maz_azone WHERE name = ?", Long.class, AZ1);
        az2 = jdbcTemplate.queryForObject("SELECT id FROM maz_azone WHERE name = ?", Long.class, AZ2);
        jdbcTemplate.update("DELETE FROM maz_azone_config WHERE azone_id IN (?, ?)", az1, az2);
        jdbcTemplate.update("DELETE FROM compute_host WHERE name LIKE 'mazt-%'");
        // The IDC links are removed before the IDCs they point at.
        jdbcTemplate.update("DELETE FROM maz_azone_idc_relation WHERE idc_id IN "
                + "(SELECT id FROM compute_idc WHERE name LIKE 'mazt-%')");
        jdbcTemplate.update("DELETE FROM compute_idc WHERE name LIKE 'mazt-%'");
    }

    @AfterAll
    static void clearEnv() {
        // A null value removes the variable, so later test classes in the same JVM do not see it.
        setEnv(ENV, null);
    }

    @Test
    void enableMultiAzone() {
        assertTrue(multiAzoneService.isEnabled());
        assertTrue(multiAzoneService.state().enabled);
        assertEquals(AZ1, multiAzoneService.getCurrentAzoneName());
        assertEquals(AZ1, multiAzoneService.currentAzone().name);

        // a zone name the metadb does not hold is refused
        setEnv(ENV, "mazt-none");
        try {
            // init reads the variable again and rejects a zone name that has no maz_azone row.
            OcpException e = assertThrows(OcpException.class, () -> multiAzoneService.init());
            assertEquals(ErrorCodes.MAZ_CURRENT_AZONE_INVALID, e.getErrorCode());
        } finally {
            // The variable is restored and init is rerun so the service holds AZ1 again for the
            // other tests.
            setEnv(ENV, AZ1);
            multiAzoneService.init();
        }
    }

    @Test
    void heartbeatDaemon() {
        // The daemon registers this server under the local IP and port 8080.
        String host = HostUtils.getLocalIp();
        jdbcTemplate.update("DELETE FROM maz_azone_server WHERE host = '127.0.0.9'");
        jdbcTemplate.update("INSERT INTO maz_azone_server (host, port, azone_name, heartbeat_time, expired_time) "
                + "VALUES ('127.0.0.9', 1, ?, NOW(6) - INTERVAL 2 MINUTE, NOW(6) - INTERVAL 1 MINUTE)", AZ1);

        // this server's row is refreshed in place, with the expiry one interval after the beat; the stale row goes
        waitFor(() -> count("host = '127.0.0.9'") == 0 && count("host = '" + host + "' AND port = 8080") == 1);
        // TIMESTAMPDIFF in microseconds between beat and expiry; with the class's 1s expired
        // interval that is 1_000_000.
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT azone_name, heartbeat_time, "
                + "TIMESTAMPDIFF(MICROSECOND, heartbeat_time, expired_time) AS span FROM maz_azone_server "
                + "WHERE host = ? AND port = 8080", host);
        assertEquals(AZ1, row.get("azone_name"));
        assertEquals(1_000_000L, ((Number) row.get("span")).longValue());
        Object beat = row.get("heartbeat_time");
        // A changed heartbeat_time shows the daemon beat again on its 300 ms interval.
        waitFor(() -> !beat.equals(jdbcTemplate.queryForObject(
                "SELECT heartbeat_time FROM maz_azone_server WHERE host = ? AND port = 8080", Object.class, host)));
        assertEquals(1, count("host = '" + host + "' AND port = 8080"));

        // the expiry must be 2 to 4 heartbeats long
        assertIntervalsRefused("10s", "15s");
        // 15s is under twice the 10s heartbeat (20s) and 41s is over four times it (40s), so both
        // are refused.
        assertIntervalsRefused("10s", "41s");
    }

    @Test
    void listAndFindZones() {
        // Overrides for AZ1 only: the site URL and the monitordb port.
        jdbcTemplate.update("INSERT INTO maz_azone_config (azone_id, `key`, value) VALUES (?, 'ocp.site.url', "
                + "'http://127.0.0.2:8080'), (?, 'ocp.monitordb.port', '2883')", az1, az1);
        String host = HostUtils.getLocalIp();
        // Waits for the daemon's row, so AZ1's instance list includes this server.
        waitFor(() -> count("host = '" + host + "' AND port = 8080") == 1);

        OcpAzone zone1 = find(azoneService.listAllAzones(), AZ1);
        // Each effective address is the zone's override when one exists, else the global property.
        // The monitordb URL joins the global host with AZ1's port 2883.
        assertEquals("http://127.0.0.2:8080", zone1.effectiveSiteUrl);
        assertEquals(propertyManager.getConfigAddress(), zone1.effectiveConfigSiteUrl);
        assertEquals(propertyManager.getMonitorDbProperties().getHost() + ":2883", zone1.effectiveMonitordbUrl);
        assertTrue(zone1.instances.stream().anyMatch(i -> host.equals(i.host) && i.port == 8080));
        // The paged listing must also hold AZ2, which has no overrides and no servers.
        OcpAzone zone2 = find(azoneService.listAllAzones(PageRequest.of(0, 1000)).getContent(), AZ2);
        assertEquals(propertyManager.getOcpAddress(), zone2.effectiveSiteUrl);
        assertTrue(zone2.instances.isEmpty());

        assertEquals(AZ2, azoneService.findAzoneById(az2).get().name);
        assertEquals("http://127.0.0.2:8080", azoneService.findAzoneByName(AZ1).get().effectiveSiteUrl);
        // An unknown name gives an empty Optional rather than an exception.
        assertTrue(azoneService.findAzoneByName("mazt-none").isEmpty());

        OcpAzoneOverview overview = multiAzoneService.overview();
        assertTrue(overview.enabled);
        assertEquals(AZ1, overview.current.name);
        assertEquals(zone1.id, find(overview.azones, AZ1).id);
    }

    @Test
    void zoneParameters() {
        // The password is written for each zone, first by one request and then by another.
        String password = "ocp.monitordb.password";
        azoneService.setParameterForAzones(new AzoneParameterSetValuesRequest(password, List.of(
                new AzoneParameterSetValuesEntry(az1, "secret1"), new AzoneParameterSetValuesEntry(az2, "secret2"))));
        // In one request for AZ2 the blank password replaces secret2, and the listing below then
        // has no AZ2 password entry.
        azoneService.setParametersOfAzone(az2, new AzoneSetParametersRequest(List.of(
                new AzoneSetParametersEntry("ocp.monitordb.port", "2883"), new AzoneSetParametersEntry(password, " "))));

        OcpAzoneParameterGroup masked = group(true, password);
        // With desensitization on, AZ1's stored secret is shown as six asterisks.
        assertEquals(1, masked.values.stream().filter(v -> v.azoneId == az1 && "******".equals(v.value)).count());
        assertTrue(masked.values.stream().noneMatch(v -> v.azoneId == az2));
        // With it off, the real value comes back.
        assertEquals("secret1", group(false, password).values.stream()
                .filter(v -> v.azoneId == az1).findFirst().get().value);
        assertEquals("2883", group(true, "ocp.monitordb.port").values.stream()
                .filter(v -> v.azoneId == az2).findFirst().get().value);

        // A key outside the known set is refused with MAZ_PARAMETER_NOT_EXISTS.
        OcpException e = assertThrows(OcpException.class, () -> azoneService.setParametersOfAzone(az1,
                new AzoneSetParametersRequest(List.of(new AzoneSetParametersEntry("ocp.unknown", "x")))));
        assertEquals(ErrorCodes.MAZ_PARAMETER_NOT_EXISTS, e.getErrorCode());
    }

    @Test
    void addressesAndIdc() {
        // AZ1 overrides the site URL, the config URL and the monitordb host and database, leaving
        // the port and username global.
        jdbcTemplate.update("INSERT INTO maz_azone_config (azone_id, `key`, value) VALUES "
                + "(?, 'ocp.site.url', 'http://127.0.0.2:8080'), (?, 'ocp.config-url.site.url', 'http://127.0.0.3:8080'), "
                + "(?, 'ocp.monitordb.host', '127.0.0.4'), (?, 'ocp.monitordb.database', 'mon1')", az1, az1, az1, az1);
        // Two IDCs with one host in each; only idc1 is later tied to a zone.
        jdbcTemplate.update("INSERT INTO compute_idc (name) VALUES ('mazt-idc1'), ('mazt-idc2')");
        IdcEntity idc1 = idcRepository.findByName("mazt-idc1").get();
        IdcEntity idc2 = idcRepository.findByName("mazt-idc2").get();
        jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, idc_id) VALUES "
                + "('mazt-h1', '127.0.0.5', ?), ('mazt-h2', '127.0.0.6', ?)", idc1.getId(), idc2.getId());
        long host1 = jdbcTemplate.queryForObject("SELECT id FROM compute_host WHERE name = 'mazt-h1'", Long.class);
        long host2 = jdbcTemplate.queryForObject("SELECT id FROM compute_host WHERE name = 'mazt-h2'", Long.class);

        // Links idc1 to the current zone, AZ1.
        multiAzoneService.makeCurrentAzoneIdcRelation(idc1);
        OcpAzone byIdc = azoneService.findAzoneByIdc(idc1.getId()).get();
        assertEquals(AZ1, byIdc.name);
        assertEquals("mazt-idc1", byIdc.idcs.get(0).getName());
        assertTrue(azoneService.findAzoneByIdc(idc2.getId()).isEmpty());

        assertEquals("http://127.0.0.2:8080", multiAzoneService.getCurrentOcpAddress());
        assertEquals("http://127.0.0.3:8080", multiAzoneService.getCurrentConfigAddress());
        // host1's IDC belongs to AZ1, so the host gets that zone's overrides.
        assertEquals("http://127.0.0.3:8080", multiAzoneService.getEffectiveConfigAddressByHostId(host1));
        assertEquals("http://127.0.0.2:8080", multiAzoneService.getSiteAddressByHostId(host1));
        // a host whose IDC is in no zone gets the global addresses
        assertEquals(propertyManager.getConfigAddress(), multiAzoneService.getEffectiveConfigAddressByHostId(host2));
        assertEquals(propertyManager.getOcpAddress(), multiAzoneService.getSiteAddressByHostId(host2));

        PropertyManager.MonitorDbProperties global = propertyManager.getMonitorDbProperties();
        // The effective settings lay AZ1's host and database over the global port and username.
        PropertyManager.MonitorDbProperties effective = multiAzoneService.getEffectiveMonitorDbProperties();
        assertEquals("127.0.0.4", effective.getHost());
        assertEquals("mon1", effective.getDatabase());
        assertEquals(global.getPort(), effective.getPort());
        assertEquals(global.getUsername(), effective.getUsername());
    }

    // Puts the given intervals ahead of every other property source and refreshes the
    // refresh-scoped beans so daemonService sees them. The finally block removes the source and
    // refreshes again, so later tests get the class's own intervals back.
    private void assertIntervalsRefused(String heartbeat, String expired) {
        MapPropertySource source = new MapPropertySource("mazt-intervals", Map.of(
                "ocp.multi-az.server-heartbeat-interval", heartbeat, "ocp.multi-az.server-expired-interval", expired));
        environment.getPropertySources().addFirst(source);
        refreshScope.refreshAll();
        try {
            OcpException e = assertThrows(OcpException.class, () -> daemonService.init());
            assertEquals(ErrorCodes.MAZ_HEARTBEAT_EXPIRED_TIME_INVALID, e.getErrorCode());
        } finally {
            environment.getPropertySources().remove("mazt-intervals");
            refreshScope.refreshAll();
        }
    }

    private OcpAzoneParameterGroup group(boolean desensitization, String key) {
        // Takes the first page of 100 groups; get() fails the test if the key is not among them.
        return azoneService.listAzoneParameterGroups(PageRequest.of(0, 100), desensitization).stream()
                .filter(g -> key.equals(g.key)).findFirst().get();
    }

    private static OcpAzone find(List<OcpAzone> zones, String name) {
        // get() throws when no zone has the name, which fails the test.
        return zones.stream().filter(z -> name.equals(z.name)).findFirst().get();
    }

    private int count(String where) {
        // The where text is pasted into the query as given.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM maz_azone_server WHERE " + where, Integer.class);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Ten second deadline, with the condition polled every 100 ms.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails only once the deadline has passed with the condition still false.
            assertTrue(System.currentTimeMillis() < deadline, "condition not met within 10s");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before giving up.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Sets (null: removes) a variable of this process's environment as System.getenv sees it, through the
     * map behind System.getenv().
     */
    @SuppressWarnings("unchecked")
    static void setEnv(String key, String value) {
        try {
            // System.getenv returns an unmodifiable wrapper whose backing map is held in its field
            // m.
            Map<String, String> env = System.getenv();
            Field inner = env.getClass().getDeclaredField("m");
            // The field is read through sun.misc.Unsafe, by its offset, rather than through
            // Field.setAccessible on the JDK class.
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            Method offset = unsafeClass.getMethod("objectFieldOffset", Field.class);
            Method get = unsafeClass.getMethod("getObject", Object.class, long.class);
            Map<String, String> map = (Map<String, String>) get.invoke(unsafe, env, offset.invoke(unsafe, inner));
            // A null value removes the key, as clearEnv relies on.
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

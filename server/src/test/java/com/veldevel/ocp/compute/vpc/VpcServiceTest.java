/*
 * Exercises VPC management inside the running application and its metadb. It covers creating,
 * finding, partially updating, listing and deleting VPC rows, refusing bad names, and the VPC-mode
 * switch. It also checks how a host's OCP address and monitor-db settings come from its VPC or
 * fall back to platform values. Each test starts from empty host and VPC tables and builds its own
 * rows through the service or direct JDBC inserts, so tests do not depend on each other's data.
 * The mode test changes a config property through SQL plus a property refresh and writes it back
 * in a finally block.
 */
package com.veldevel.ocp.compute.vpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.vpc.model.CreateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.UpdateVpcRequest;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.OcpMetaProperties;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * VPC records in the metadb and the addresses hosts of a VPC are given.
 */
@SpringBootTest(classes = OcpApplication.class)
class VpcServiceTest {

    @Autowired
    private VpcService vpcService;

    @Autowired
    private VpcAddressService vpcAddressService;

    @Autowired
    private OcpMultiAzoneService multiAzoneService;

    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    @Autowired
    private PropertyService propertyService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Runs before every test so that counts such as the two VPCs listed later start from zero.
     * Hosts are cleared first because they point at VPCs through vpc_id.
     */
    @BeforeEach
    void cleanUp() {
        jdbcTemplate.update("DELETE FROM compute_host");
        jdbcTemplate.update("DELETE FROM compute_vpc");
    }

    /**
     * Builds a create request with a fixed config server URL. Null OCP URL, monitor address or
     * port are passed straight through, which gives the "bare" VPC in the address test nothing of
     * its own.
     */
    private Vpc create(String name, String ocpUrl, String monitorDbAddress, Integer monitorDbPort) {
        return vpcService.createVpc(CreateVpcRequest.builder().name(name).ocpUrl(ocpUrl)
                .configServerUrl("http://cs.example:8080").monitorDbAddress(monitorDbAddress)
                .monitorDbPort(monitorDbPort).build());
    }

    @Test
    void vpcRecords() {
        Vpc created = create("vpc-01", "http://10.0.0.1:8080", "10.0.0.2", 2881);
        // A description never set comes back as the empty string, not null.
        assertEquals("", created.getDescription());
        assertEquals("vpc-01", vpcService.findVpcById(created.getId()).getName());
        assertEquals(created.getId(), vpcService.nullSafeGetVpcByName("vpc-01").getId());
        // The plain name lookup gives an empty result for an unknown name, while
        // nullSafeGetVpcByName throws NotFoundException instead, as checked after the delete.
        assertTrue(vpcService.getVpcByName("vpc-02").isEmpty());

        // partial update: empty url and non-positive port keep the stored values
        Vpc updated = vpcService.updateVpc(created.getId(), UpdateVpcRequest.builder()
                .ocpUrl("").monitorDbAddress("10.0.0.3").monitorDbPort(0).build());
        assertEquals("http://10.0.0.1:8080", updated.getOcpUrl());
        // A non-empty address does replace the stored one, so the update decides field by field.
        assertEquals("10.0.0.3", updated.getMonitorDbAddress());
        assertEquals(2881, updated.getMonitorDbPort());

        create("other", null, null, null);
        // "vpc-0" matches vpc-01 but not "other", so the filter works on part of the name; a null
        // filter lists both rows.
        assertEquals(1, vpcService.listVpcs("vpc-0", PageRequest.of(0, 10)).getTotalElements());
        assertEquals(2, vpcService.listVpcs(null, PageRequest.of(0, 10)).getTotalElements());
        assertEquals(2, vpcService.findAll().size());

        // Once the row is gone, the id lookup, a second delete, the name lookup and even an update
        // with an empty request all raise NotFoundException.
        vpcService.deleteVpcById(created.getId());
        assertThrows(NotFoundException.class, () -> vpcService.findVpcById(created.getId()));
        assertThrows(NotFoundException.class, () -> vpcService.deleteVpcById(created.getId()));
        assertThrows(NotFoundException.class, () -> vpcService.nullSafeGetVpcByName("vpc-01"));
        assertThrows(NotFoundException.class, () -> vpcService.updateVpc(created.getId(), new UpdateVpcRequest()));
    }

    @Test
    void namesOtherThanLettersDigitsAndHyphensAreRefused() {
        // Both an underscore and the empty string fail with COMPUTE_VPC_NAME_NOT_VALID.
        for (String name : new String[] {"vpc_01", ""}) {
            OcpException e = assertThrows(OcpException.class, () -> create(name, null, null, null));
            assertEquals(ErrorCodes.COMPUTE_VPC_NAME_NOT_VALID, e.getErrorCode());
        }
        // No row is left behind, so the name is checked before anything is stored.
        assertTrue(vpcService.findAll().isEmpty());
    }

    @Test
    void checkLegalVpcMode() {
        // The system VPC, by id or by the name "system-default", answers false while the mode is
        // off. Any other id throws COMPUTE_VPC_MODE_NOT_ENABLED.
        assertFalse(vpcService.checkLegalVpcMode(OcpConstant.SYSTEM_VPC_ID));
        assertFalse(vpcService.checkLegalVpcMode("system-default"));
        OcpException e = assertThrows(OcpException.class, () -> vpcService.checkLegalVpcMode(5L));
        assertEquals(ErrorCodes.COMPUTE_VPC_MODE_NOT_ENABLED, e.getErrorCode());
        // The property is written back in finally so a failed assertion cannot leave VPC mode on
        // for other tests sharing the cached context.
        try {
            setVpcMode("true");
            assertTrue(vpcService.checkLegalVpcMode(5L));
            assertTrue(vpcService.checkLegalVpcMode("vpc-01"));
        } finally {
            setVpcMode(null);
        }
    }

    /**
     * Upserts the VPC-mode row with MySQL's ON DUPLICATE KEY syntax, then refreshes the property
     * service so the service reads the new value. Null is the value written back after the mode
     * test.
     */
    private void setVpcMode(String value) {
        jdbcTemplate.update("INSERT INTO config_properties (name, value) VALUES (?, ?) "
                + "ON DUPLICATE KEY UPDATE value = VALUES(value)", PropertyManager.VPC_MODE_ENABLED, value);
        propertyService.refresh();
    }

    @Test
    void addressesComeFromTheHostsVpcElseThePlatform() {
        Vpc own = create("vpc-own", "http://10.0.0.1:8080", "10.0.0.2", null);
        Vpc bare = create("vpc-bare", null, null, null);
        // Three cases: a VPC with its own URL and monitor address, a VPC with neither, and a host
        // with no VPC at all.
        long inOwn = insertHost("10.1.0.1", own.getId());
        long inBare = insertHost("10.1.0.2", bare.getId());
        long noVpc = insertHost("10.1.0.3", null);
        // Expected fallbacks are read from the same beans that hold the platform address and
        // monitor-db defaults.
        String platform = multiAzoneService.getCurrentOcpAddress();
        PropertyManager.MonitorDbProperties defaults = ocpMetaProperties.getMonitorDbProperties();

        assertEquals("http://10.0.0.1:8080", vpcAddressService.getHostOcpAddress(inOwn));
        // Both the bare VPC and the missing VPC resolve to the platform address.
        assertEquals(platform, vpcAddressService.getHostOcpAddress(inBare));
        assertEquals(platform, vpcAddressService.getHostOcpAddress(noVpc));
        assertEquals(platform, vpcAddressService.getVpcOcpAddress(OcpConstant.SYSTEM_VPC_ID));
        // The system VPC id maps to the platform address, but an id 1000 past the created VPC
        // matches no row and throws.
        assertThrows(NotFoundException.class, () -> vpcAddressService.getVpcOcpAddress(own.getId() + 1000));

        PropertyManager.MonitorDbProperties ownDb = vpcAddressService.getHostMonitorDbProperties(inOwn);
        assertEquals("10.0.0.2", ownDb.getHost());
        // The VPC sets only a monitor host, so the port still comes from the defaults; host and
        // port are resolved separately.
        assertEquals(defaults.getPort(), ownDb.getPort());
        PropertyManager.MonitorDbProperties noVpcDb = vpcAddressService.getHostMonitorDbProperties(noVpc);
        assertEquals(defaults.getHost(), noVpcDb.getHost());
        assertEquals(defaults.getPort(), noVpcDb.getPort());
    }

    /**
     * Uses the IP as both host name and inner address, then reads the generated id back by that
     * address. This relies on each test using distinct IPs.
     */
    private long insertHost(String ip, Long vpcId) {
        jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, vpc_id) VALUES (?, ?, ?)", ip, ip,
                vpcId);
        return jdbcTemplate.queryForObject("SELECT id FROM compute_host WHERE inner_ip_address = ?", Long.class, ip);
    }
}

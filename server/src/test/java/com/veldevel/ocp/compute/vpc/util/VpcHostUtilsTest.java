/*
 * Tests the static helpers that resolve a VPC id from an id or a name and that check a list of
 * hosts all belong to one VPC. They run inside the application context so the helpers reach the
 * same service beans and metadb. Each test starts with no hosts and a single VPC named vpc-a,
 * created fresh.
 */
package com.veldevel.ocp.compute.vpc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.CreateVpcRequest;
import com.veldevel.ocp.core.OcpApplication;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = OcpApplication.class)
class VpcHostUtilsTest {

    @Autowired
    private VpcService vpcService;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Id of vpc-a, created anew before every test, so its value differs from test to test.
     */
    private long vpcId;

    @BeforeEach
    void setUp() {
        jdbcTemplate.update("DELETE FROM compute_host");
        jdbcTemplate.update("DELETE FROM compute_vpc");
        vpcId = vpcService.createVpc(CreateVpcRequest.builder().name("vpc-a").configServerUrl("").build()).getId();
    }

    @Test
    void getVpcId() {
        // An explicit id is returned as given, even 42, which matches no created VPC, and the name
        // is then not consulted.
        assertEquals(42L, VpcHostUtils.getVpcId(42L, "vpc-a"));
        assertEquals(vpcId, VpcHostUtils.getVpcId(null, "vpc-a"));
        // With no id, an empty name yields the system VPC id and an unknown name throws
        // NotFoundException.
        assertEquals(OcpConstant.SYSTEM_VPC_ID, VpcHostUtils.getVpcId(null, ""));
        assertThrows(NotFoundException.class, () -> VpcHostUtils.getVpcId(null, "vpc-unknown"));
    }

    @Test
    void validateHostsAllInVpc() {
        long inside = insertHost("10.2.0.1", vpcId);
        long outside = insertHost("10.2.0.2", null);
        VpcHostUtils.validateHostsAllInVpc(vpcId, Collections.singletonList(inside));
        // A host with a null vpc_id counts as inside the system VPC, and an empty list passes for
        // any VPC.
        VpcHostUtils.validateHostsAllInVpc(OcpConstant.SYSTEM_VPC_ID, Collections.singletonList(outside));
        VpcHostUtils.validateHostsAllInVpc(vpcId, Collections.emptyList());

        OcpException e = assertThrows(OcpException.class,
                () -> VpcHostUtils.validateHostsAllInVpc(vpcId, Arrays.asList(inside, outside)));
        assertEquals(ErrorCodes.COMPUTE_VPC_HOSTS_NOT_IN_SPECIFIC_VPC, e.getErrorCode());
        // With a mixed list, the error's first argument names only the host outside the VPC, by
        // its inner IP, and leaves out the one inside.
        assertTrue(String.valueOf(e.getArgs()[0]).contains("10.2.0.2"));
        assertTrue(!String.valueOf(e.getArgs()[0]).contains("10.2.0.1"));
    }

    private long insertHost(String ip, Long vpc) {
        jdbcTemplate.update("INSERT INTO compute_host (name, inner_ip_address, vpc_id) VALUES (?, ?, ?)", ip, ip, vpc);
        return jdbcTemplate.queryForObject("SELECT id FROM compute_host WHERE inner_ip_address = ?", Long.class, ip);
    }
}

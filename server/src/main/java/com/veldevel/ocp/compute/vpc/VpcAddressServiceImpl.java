/*
 * Resolves the OCP address and the monitor database host and port for a host or a VPC. A host is
 * first mapped to its VPC id, and that id picks where each value comes from. For the system VPC,
 * the value comes from a default: the current address from the multi-zone service, or the
 * configured monitor DB properties. Any other VPC is loaded through VpcServiceImpl, and each
 * attribute that is null on it falls back to the same default.
 */
package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.property.OcpMetaProperties;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;
import com.veldevel.ocp.service.compute.HostDaoManager;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class VpcAddressServiceImpl implements VpcAddressService {

    @Autowired
    private VpcServiceImpl vpcService;

    @Autowired
    private HostDaoManager hostDaoManager;

    @Autowired
    private OcpMultiAzoneService multiAzoneService;

    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    @Override
    public String getHostOcpAddress(Long hostId) {
        // A host without a VPC belongs to the system VPC.
        return getVpcOcpAddress(hostVpcId(hostId));
    }

    @Override
    public String getVpcOcpAddress(Long vpcId) {
        return getVpcAttribute(vpcId, Vpc::getOcpUrl, multiAzoneService.getCurrentOcpAddress());
    }

    @Override
    public PropertyManager.MonitorDbProperties getHostMonitorDbProperties(Long hostId) {
        return getVpcMonitorDbProperties(hostVpcId(hostId));
    }

    private Long hostVpcId(Long hostId) {
        // The host entity's VPC reference may be null, and in that case the system VPC id is
        // returned.
        VpcEntity vpc = hostDaoManager.findHostEntity(hostId).getVpc();
        return vpc == null ? OcpConstant.SYSTEM_VPC_ID : vpc.getId();
    }

    /**
     * Each value is resolved on its own, so a VPC may override only the address, only the port, or
     * both. For example, a VPC with a monitor DB address but a null port gets its own address and
     * the configured port.
     */
    private PropertyManager.MonitorDbProperties getVpcMonitorDbProperties(Long vpcId) {
        PropertyManager.MonitorDbProperties monitorDbProperties = ocpMetaProperties.getMonitorDbProperties();
        String address = getVpcAttribute(vpcId, Vpc::getMonitorDbAddress, monitorDbProperties.getHost());
        String port = getVpcAttribute(vpcId, Vpc::getMonitorDbPortString, monitorDbProperties.getPort());
        return monitorDbProperties.withHost(address).withPort(port);
    }

    private String getVpcAttribute(Long vpcId, Function<Vpc, String> attributeFetcher, String defaultValue) {
        // The system VPC is settled here without loading anything, so findVpcById's positive-id
        // check and its not-found error are never reached for it.
        if (Objects.equals(vpcId, OcpConstant.SYSTEM_VPC_ID)) {
            return defaultValue; // system vpc, use default value
        }
        Vpc vpc = vpcService.findVpcById(vpcId);
        // Only null falls back to the default; an empty string stored on the VPC is returned as it
        // is.
        return Optional.ofNullable(attributeFetcher.apply(vpc)).orElse(defaultValue);
    }
}

package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.core.property.PropertyManager;

/**
 * Host-level lookups below return the OCP address or monitor DB connection properties for one
 * host.
 */
public interface VpcAddressService {

    /**
     * get VPC OCP EndPoint addr url
     * @param vpcId vpc id
     * @return the vpc ocp address url
     */
    String getVpcOcpAddress(Long vpcId);

    /**
     * get host ocp address and port
     * @param hostId host id
     * @return host ocp address and port
     */
    String getHostOcpAddress(Long hostId);

    PropertyManager.MonitorDbProperties getHostMonitorDbProperties(Long hostId);
}

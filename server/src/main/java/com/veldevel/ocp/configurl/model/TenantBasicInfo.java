/*
 * Holds a tenant's cluster name, tenant name, id, role and service name as a Lombok data bean, and
 * copies these five values from an ObTenantInfo.
 */
package com.veldevel.ocp.configurl.model;

import com.veldevel.ocp.core.configurl.model.ObTenantInfo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantBasicInfo {

    private String clusterName;
    private String tenantName;
    private Long tenantId;
    private String role;
    private String serviceName;

    /**
     * Builds the result with the no-argument constructor and setters, taking tenantId from
     * getObTenantId and tenantName from getName; a null argument throws NullPointerException.
     */
    public static TenantBasicInfo fromObTenantInfo(ObTenantInfo obTenantInfo) {
        TenantBasicInfo tenantInfo = new TenantBasicInfo();
        tenantInfo.setTenantId(obTenantInfo.getObTenantId());
        tenantInfo.setTenantName(obTenantInfo.getName());
        tenantInfo.setRole(obTenantInfo.getRole());
        tenantInfo.setClusterName(obTenantInfo.getClusterName());
        tenantInfo.setServiceName(obTenantInfo.getServiceName());
        return tenantInfo;
    }
}

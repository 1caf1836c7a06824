/*
 * Plain Lombok holder pairing a service name and an md5 string with the tenants listed under it.
 */
package com.veldevel.ocp.configurl.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ServiceNameInfo {

    private String serviceName;

    private String md5;

    private List<TenantBasicInfo> tenantInfoList;

}

package com.veldevel.ocp.odpsdk.model;

import com.veldevel.ocp.odpsdk.enums.ConfigLevel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One ODP parameter, as a row of SHOW proxyconfig or of the proxy_config table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OdpParameter {
    private Long vid;
    private String vip;
    private Integer vport;
    private String tenantName;
    private String clusterName;
    private String name;
    private String value;
    private String info;
    private String range;
    private String needReboot;
    private String visibleLevel;
    private ConfigLevel configLevel;
}

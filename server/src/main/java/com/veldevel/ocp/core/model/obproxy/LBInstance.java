/*
 * Load balancer instance: its service, obproxy cluster, address and port.
 */
package com.veldevel.ocp.core.model.obproxy;

import lombok.Data;

@Data
public class LBInstance {
    private Long id;
    private Long serviceId;
    private Long obproxyClusterId;
    private String address;
    private Integer port;
}

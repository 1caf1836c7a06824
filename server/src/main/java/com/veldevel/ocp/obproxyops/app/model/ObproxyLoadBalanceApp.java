/*
 * An application's load-balance settings held under one obproxy cluster, with its own id.
 */
package com.veldevel.ocp.obproxyops.app.model;

import lombok.Data;

@Data
public class ObproxyLoadBalanceApp {
    private Long id;
    private Long obproxyClusterId;
    private String appName;
    private ObproxyLoadBalanceInfo loadBalanceInfo;
}

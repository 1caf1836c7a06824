/*
 * Request to create an application's load-balance entry, carrying the app name and its obproxy
 * load-balance settings.
 */
package com.veldevel.ocp.obproxyops.app.param;

import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo;

import lombok.Data;

@Data
public class CreateLoadBalanceAppParam {
    private String appName;
    private ObproxyLoadBalanceInfo loadBalanceInfo;
}

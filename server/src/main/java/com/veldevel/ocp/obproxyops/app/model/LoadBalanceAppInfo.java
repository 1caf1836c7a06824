/*
 * Application name paired with its load-balance settings.
 */
package com.veldevel.ocp.obproxyops.app.model;

import lombok.Data;

@Data
public class LoadBalanceAppInfo {
    private String appName;
    private LoadBalanceInfo loadBalanceInfo;
}

/*
 * Declares the operations on load-balance app records grouped under a proxy cluster. It covers
 * listing them all or by cluster, creating, updating and deleting them singly or per cluster,
 * removing server info by id within a cluster, and building the client-side load-balance info for
 * an app name.
 */
package com.veldevel.ocp.obproxyops.app;

import com.veldevel.ocp.obproxyops.app.model.LoadBalanceAppInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.app.param.UpdateLoadBalanceAppParam;

import java.util.List;

import org.springframework.web.context.request.ServletWebRequest;

public interface ObproxyLoadBalanceService {

    /**
     * Delegates to the two-argument form with a null request, so callers outside a web request can
     * still look up an app's info.
     */
    default LoadBalanceAppInfo getClientSideLoadBalanceInfo(String appName) {
        return getClientSideLoadBalanceInfo(null, appName);
    }

    LoadBalanceAppInfo getClientSideLoadBalanceInfo(ServletWebRequest servletWebRequest, String appName);

    List<ObproxyLoadBalanceApp> listAllLoadBalanceApps();

    List<ObproxyLoadBalanceApp> listLoadBalanceApps(Long obproxyClusterId);

    ObproxyLoadBalanceApp createLoadBalanceApp(Long obproxyClusterId, CreateLoadBalanceAppParam param);

    ObproxyLoadBalanceApp updateLoadBalanceApp(Long id, UpdateLoadBalanceAppParam param);

    void deleteLoadBalanceApp(Long id);

    void deleteLoadBalanceAppByObproxyCluster(Long obproxyClusterId);

    void deleteObproxyServerInfoByObproxyCluster(Long obproxyClusterId, List<Long> removeIds);
}

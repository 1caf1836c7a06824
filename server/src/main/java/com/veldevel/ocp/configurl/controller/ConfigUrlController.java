/*
 * Maps the config URL's /services endpoint to ConfigUrlService: Spring picks the handler by HTTP
 * method and by the Action query value, so one path serves several actions. The root-service
 * handlers take the raw query map and turn it into ConfigUrlCommonRequestParams through params
 * before calling the service, and every result is wrapped in CommonResult.
 */
package com.veldevel.ocp.configurl.controller;

import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.configurl.ConfigUrlService;
import com.veldevel.ocp.configurl.model.ConfigUrlCommonRequestParams;
import com.veldevel.ocp.configurl.model.GetServiceNameInfoParam;
import com.veldevel.ocp.configurl.model.ServiceNameInfoResult;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The config URL this program hands to proxies and clusters ({@code <config url>/services?Action=...}): a
 * cluster's root service (read, reported, taken offline) and the tenants of service names. The cluster is named
 * by ObCluster/ObClusterId, or by the legacy ObRegion/ObRegionId; {@code version=2} selects the second API.
 */
@RestController
@RequestMapping("/services")
public class ConfigUrlController {

    @Autowired
    private ConfigUrlService configUrlService;

    /**
     * A Map<String, String> request parameter receives every query parameter, keeping only the
     * first value of a repeated one.
     */
    @GetMapping(params = "Action=ObRootServiceInfo")
    public CommonResult<?> getRootServiceInfo(@RequestParam Map<String, String> query) {
        return configUrlService.getRootServiceInfo(params(query), false);
    }

    /** The body is the root-server JSON the cluster reports. */
    @PostMapping(params = "Action=ObRootServiceInfo")
    public CommonResult<RootServerInfoV2> updateRootServer(@RequestParam Map<String, String> query,
            @RequestBody String rootServer) {
        // The body is passed on as raw text; parsing it and building the returned RootServerInfoV2
        // are left to the service.
        return CommonResult.success(configUrlService.updateRootServer(params(query), rootServer));
    }

    @DeleteMapping(params = "Action=ObRootServiceInfo")
    public CommonResult<Void> deleteRootServiceInfo(@RequestParam Map<String, String> query) {
        configUrlService.deleteRootServiceInfo(params(query));
        return CommonResult.success(null);
    }

    /**
     * Both parameters are optional and reach the service as given, possibly null; ServiceNames
     * binds from a comma-separated value or from repeated parameters.
     */
    @GetMapping(params = "Action=GetObTenantInfoByServiceNames")
    public CommonResult<ServiceNameInfoResult> getObTenantInfoByServiceNames(
            @RequestParam(value = "ObproxyClusterName", required = false) String obproxyClusterName,
            @RequestParam(value = "ServiceNames", required = false) List<String> serviceNames) {
        return CommonResult.success(configUrlService.getObTenantInfoByServiceNames(
                new GetServiceNameInfoParam(obproxyClusterName, serviceNames)));
    }

    private static ConfigUrlCommonRequestParams params(Map<String, String> query) {
        // Each new key wins over its legacy twin unless it is missing or empty: an empty
        // ObClusterId with ObRegionId=5 gives id 5.
        String clusterId = StringUtils.defaultIfEmpty(query.get("ObClusterId"), query.get("ObRegionId"));
        String version = query.get("version");
        // A missing or empty id or version becomes null, while a non-numeric value such as
        // ObClusterId=abc throws NumberFormatException from Long.valueOf or Integer.valueOf.
        return ConfigUrlCommonRequestParams.builder()
                .clusterName(StringUtils.defaultIfEmpty(query.get("ObCluster"), query.get("ObRegion")))
                .clusterId(StringUtils.isEmpty(clusterId) ? null : Long.valueOf(clusterId))
                .version(StringUtils.isEmpty(version) ? null : Integer.valueOf(version))
                .build();
    }
}

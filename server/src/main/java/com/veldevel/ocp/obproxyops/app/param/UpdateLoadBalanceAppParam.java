/*
 * Request body for updating an app's load balance settings, holding a description and a nested
 * info object whose constraints are checked through @Valid.
 */
package com.veldevel.ocp.obproxyops.app.param;

import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo;

import jakarta.validation.Valid;

import lombok.Data;

@Data
public class UpdateLoadBalanceAppParam {
    private String description;

    @Valid
    private ObproxyLoadBalanceInfo loadBalanceInfo;

    /**
     * Sets only the info object, so description stays null.
     */
    public static UpdateLoadBalanceAppParam ofLoadBalanceInfo(ObproxyLoadBalanceInfo loadBalanceInfo) {
        UpdateLoadBalanceAppParam param = new UpdateLoadBalanceAppParam();
        param.setLoadBalanceInfo(loadBalanceInfo);
        return param;
    }

}

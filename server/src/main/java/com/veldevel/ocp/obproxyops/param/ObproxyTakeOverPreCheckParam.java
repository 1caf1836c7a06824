/*
 * Top-level take-over pre-check request that pairs host entries with optional load balancer
 * instance configs.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(description = "接管obproxy预检查的参数")
public class ObproxyTakeOverPreCheckParam {


    @Schema(description = "主机信息")
    @NotEmpty(message = "{error.obproxy.server.list.empty}")
    List<ObproxyTakeOverPreCheckHostParam> hostInfoList;

    /**
     * Starts as an empty list, so code that never sets it iterates nothing instead of meeting
     * null.
     */
    @Schema(description = "lb实例信息")
    List<LBInstanceConfigParam> lbInstanceList = new ArrayList<>();
}

/*
 * Input for creating or updating an LB instance: the target service id, a domain name, an untyped
 * config map and a note.
 */
package com.veldevel.ocp.obproxyops.lb.param;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Data;

@Data
@Schema(description = "lb 实例信息配置参数")
public class LBInstanceConfigParam {

    @Schema(description = "lb 服务的 id")
    public Long serviceId;

    @Schema(description = "域名")
    public String domainName;

    /**
     * This is a raw Map, so its keys and values are not type-checked.
     */
    @Schema(description = "具体的实例配置")
    public Map config;

    @Schema(description = "lb实例的备注")
    public String description;

}

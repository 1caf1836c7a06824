/*
 * Input for an LB service, where serviceFactoryName selects the implementation and config is a raw
 * map whose shape depends on it.
 */
package com.veldevel.ocp.obproxyops.lb.param;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Data;

@Data
@Schema(description = "lb 服务的配置参数")
public class LBServiceConfigParam {

    @Schema(description = "service 所使用的对象工厂名。OCP 会根据该名字对接具体的 lb 服务的实现层")
    public String serviceFactoryName;

    @Schema(description = "配置信息。其中的数据结构会根据具体 lb 服务的不同而不同")
    public Map config;
}

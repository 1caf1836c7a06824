/*
 * Holds four throttle limits for a Binlog instance, a rate and a traffic cap for conversion and
 * the same pair for subscription (dump).
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "配置 Binlog 实例限流请求")
public class BinlogInstanceThrottleRequest {

    /**
     * A new instance starts with every limit at 0, which means unthrottled, until a setter changes
     * it.
     */
    @Schema(description = "转换 rps 限制，配置为 0 代表不限流")
    private Long throttleConvertRps = 0L;

    @Schema(description = "转换流量限制，单位 MB/s，取值范围 [0, 1024]，0 代表不限流")
    private Long throttleConvertIops = 0L;

    @Schema(description = "订阅 rps 限制，配置为 0 代表不限流")
    private Long throttleDumpRps = 0L;

    @Schema(description = "订阅流量限制，单位 MB/s，取值范围 [0, 1024]，0 代表不限流")
    private Long throttleDumpIops = 0L;
}

/*
 * Per-server record of clog RPC requests for one machine IP, holding request count, successful
 * count and total handling time as Lombok-built data for the API schema.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ClogRpcStatByServer {
    @Schema(description = "server机器IP")
    private String ip;
    @Schema(description = "请求次数")
    private Long getCount;
    @Schema(description = "成功执行次数")
    private Long successGetCount;
    @Schema(description = "请求处理耗时")
    private Long totalTimeUs;
}

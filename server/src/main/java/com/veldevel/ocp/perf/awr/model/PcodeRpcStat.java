/*
 * Holds incoming, outgoing, failed and timed-out RPC counts, plus byte sizes, for one server IP,
 * optionally broken down by packet code.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PcodeRpcStat {

    @Schema(description = "包代码，本字段可以为空，表示的是所有包的统计信息；")
    private Long pCode;

    @Schema(description = "包名，本字段可以为空，表示的是所有包的统计信息；")
    private String pName;

    @Schema(description = "server机器IP")
    private String ip;

    /**
     * required = true only marks the field as mandatory in the API schema; Lombok adds no null
     * check, so a builder may still leave it null.
     */
    @Schema(description = "接收数", required = true)
    private Long incomingCount;

    @Schema(description = "接收大小", required = true)
    private Long incomingSizeByte;

    @Schema(description = "发送数", required = true)
    private Long outgoingCount;

    @Schema(description = "发送大小", required = true)
    private Long outgoingSizeByte;

    @Schema(description = "发送失败数", required = true)
    private Long failoverCount;

    @Schema(description = "发送超时数", required = true)
    private Long timeoutCount;

}

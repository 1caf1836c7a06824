/*
 * Describes adding Binlog instances for one tenant as a list of per-server entries, each naming a
 * Binlog Server and how many instance replicas to add there.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "添加 Binlog 实例请求")
public class AddBinlogInstanceRequest {

    @Schema(description = "租户 ID")
    private Long tenantId;

    @Schema(description = "待添加的实例参数列表")
    private List<AddInstanceParam> addInstanceParamList;


    /**
     * Static, so an entry can be created without an enclosing request instance.
     */
    @Data
    @Schema(description = "添加 Binlog 实例参数")
    public static class AddInstanceParam {

        @Schema(description = "Binlog Server ID")
        private Long binlogServerId;

        @Schema(description = "新增 Binlog 实例副本数量")
        private Integer instanceCount;
    }
}

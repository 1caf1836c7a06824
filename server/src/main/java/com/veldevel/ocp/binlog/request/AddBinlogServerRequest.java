/*
 * Lists the host IDs on which Binlog Servers are to be deployed, and Lombok @Data supplies the
 * accessors.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "添加 Binlog Server 请求")
public class AddBinlogServerRequest {

    @Schema(description = "部署 Binlog Server 的主机 ID 列表")
    private List<Long> servers;
}

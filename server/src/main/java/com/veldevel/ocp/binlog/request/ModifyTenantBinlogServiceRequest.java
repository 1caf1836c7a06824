/*
 * Holds the Binlog service settings to change for a tenant: linked OBProxy cluster IDs, log
 * retention hours and a disk size cap.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Schema(description = "修改租户 Binlog 服务请求")
public class ModifyTenantBinlogServiceRequest {

    @Schema(description = "关联的 OBProxy 集群 ID 列表")
    private List<Long> obproxyClusterIdList;

    @Schema(description = "Binlog 日志保留时长（小时）")
    private Integer binlogFileReserveHours;

    /**
     * The value is in GB; it has no default or validation, so it stays null unless set.
     */
    @Schema(description = "Binlog 日志磁盘空间上限，单位 GB")
    private Integer binlogFileDiskSizeLimit;
}

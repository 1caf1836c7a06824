/*
 * Asks for a master switch on a Binlog instance.
 */
package com.veldevel.ocp.binlog.request;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
@Schema(description = "Binlog 实例切主请求")
public class SwitchMasterBinlogInstanceRequest {

    @Schema(description = "是否强制切主")
    private Boolean force = false;
}

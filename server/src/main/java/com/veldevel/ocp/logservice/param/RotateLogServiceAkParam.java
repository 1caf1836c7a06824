/*
 * Carries the ID of the new credential used when rotating the log service AK/SK. The field has no
 * constraint, so it may be null.
 */
package com.veldevel.ocp.logservice.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(description = "轮转日志服务 AK/SK 参数")
public class RotateLogServiceAkParam {

    @Schema(description = "切凭据：新凭据 ID")
    private Long credentialId;
}

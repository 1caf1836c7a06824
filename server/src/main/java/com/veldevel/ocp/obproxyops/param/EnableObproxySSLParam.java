/*
 * Request body that names the certificate group used to turn on SSL for an OBProxy cluster, and
 * can be built directly through its builder or constructors.
 */
package com.veldevel.ocp.obproxyops.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Schema(description = "开启OBPROXY集群SSL认证参数")
public class EnableObproxySSLParam {
    @Schema(description = "证书组ID")
    private Long certificateGroupId;
}

/*
 * Request body naming the OBProxy servers to bring online; the NotEmpty check fails on both a null
 * and an empty list.
 */
package com.veldevel.ocp.obproxyops.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "上线 OBProxy Server 参数")
public class OnlineObproxyServerParam {

    @Schema(description = "OBProxy Server ID 列表")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> obproxyServerIds;

}

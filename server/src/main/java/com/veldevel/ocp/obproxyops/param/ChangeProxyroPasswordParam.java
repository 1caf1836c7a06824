/*
 * Request body carrying a new password for the proxyro account.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Data
@Schema(description = "修改Proxyro密码入参")
public class ChangeProxyroPasswordParam {

    /**
     * The empty check reuses the tenant-password message key, and a whitespace-only password still
     * passes NotEmpty.
     */
    @Schema(description = "proxyro账户密码")
    @NotEmpty(message = "{error.ob.tenant.password.empty}")
    @MaskField
    private String proxyroPassword;
}

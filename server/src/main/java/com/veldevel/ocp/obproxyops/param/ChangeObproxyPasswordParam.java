/*
 * Request body carrying the new password for the ObProxy root@proxysys account.
 */
package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

import org.springframework.validation.annotation.Validated;

@Data
@Validated
public class ChangeObproxyPasswordParam {
    /**
     * NotEmpty rejects null or empty text, but unlike NotBlank it lets a whitespace-only password
     * pass.
     */
    @Schema(required = true, description = "obproxy root@proxysys 新密码")
    @NotEmpty(message = "{error.obproxy.password.empty}")
    @MaskField
    private String newPassword;
}

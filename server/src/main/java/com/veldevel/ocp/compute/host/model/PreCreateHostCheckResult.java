/*
 * Check result for one host, pairing its IP with a result code.
 */
package com.veldevel.ocp.compute.host.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreCreateHostCheckResult {

    @Schema(description = "主机ip")
    private String ip;
    /**
     * Stored as a plain String, so values outside those named here are not rejected.
     */
    @Schema(description = "验证结果，SUCCESS、APSARA_CHECK_FAILED")
    private String connectionResult;
}

package com.veldevel.ocp.compute.host.param;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
public class CheckSystemInfoRequest {
    /**
     * Unconstrained, so a null or empty list passes validation.
     */
    @Schema(description = "产品类型")
    List<String> productTypes;
}

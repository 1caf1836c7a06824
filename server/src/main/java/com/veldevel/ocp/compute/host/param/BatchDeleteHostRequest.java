package com.veldevel.ocp.compute.host.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class BatchDeleteHostRequest {

    /**
     * Null or empty lists fail validation; duplicate ids are not checked here.
     */
    @Schema(description = "需要批量删除的主机列表.")
    @NotEmpty(message = "{error.common.field.value.not.empty}")
    private List<Long> hostIdList;
}

/*
 * Request body that, for one key, lists per-azone values in nested entries; Schema annotations
 * feed the API docs and Lombok adds builders to both classes.
 */
package com.veldevel.ocp.ha.maz.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sets one parameter key across several azones; a blank value removes that azone's override.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AzoneParameterSetValuesRequest {

    @Schema(description = "配置项名称")
    public String key;

    /**
     * One entry per azone, each with its own value, so different azones can get different values
     * for the same key.
     */
    @Schema(description = "各可用区的值")
    public List<AzoneParameterSetValuesEntry> entries;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class AzoneParameterSetValuesEntry {

        @Schema(description = "可用区的Id")
        public Long azoneId;

        @Schema(description = "配置的值")
        public String value;
    }
}

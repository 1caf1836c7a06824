package com.veldevel.ocp.ha.maz.request;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sets several parameter keys of one azone; a blank value removes that key's override.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AzoneSetParametersRequest {

    @Schema(description = "配置项")
    public List<AzoneSetParametersEntry> entries;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class AzoneSetParametersEntry {

        @Schema(description = "配置项名称")
        public String key;

        @Schema(description = "配置的值")
        public String value;
    }
}

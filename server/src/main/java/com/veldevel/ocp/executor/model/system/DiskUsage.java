/*
 * Holds disk capacity in bytes plus a used percentage; unknown JSON fields are ignored, and any
 * unset boxed field stays null.
 */
package com.veldevel.ocp.executor.model.system;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiskUsage {

    private Long totalSizeBytes;
    private Long usedSizeBytes;
    private Long availableSizeBytes;
    private Double usedPercent;

}

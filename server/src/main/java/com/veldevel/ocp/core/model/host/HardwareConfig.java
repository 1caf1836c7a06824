/*
 * CPU count and total memory of a host, as plain Lombok data.
 */
package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HardwareConfig {
    private Integer cpuCount;
    private Long totalMemory;
}

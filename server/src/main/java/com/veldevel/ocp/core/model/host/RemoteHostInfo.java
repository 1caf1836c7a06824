package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Facts the host agent reports about its machine.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemoteHostInfo {
    private String hostname;
    private String os;
    private String architecture;
    private Integer cpuCount;
    /**
     * Total memory in bytes.
     */
    private Long totalMemory;
    /**
     * Disk usage as the agent words it, e.g. "/: 12.0G/50.0G".
     */
    private String diskUsage;
}

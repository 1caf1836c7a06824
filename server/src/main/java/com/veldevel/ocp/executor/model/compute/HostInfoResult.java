/*
 * Holds host facts as plain fields that the builder or setters fill; every field is a wrapper or a
 * string, so unset values are null.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Machine facts reported by the host agent.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostInfoResult {
    private String hostname;
    private String os;
    private String architecture;
    private Integer cpuCount;
    private Long totalMemory;
    private String diskUsage;
}

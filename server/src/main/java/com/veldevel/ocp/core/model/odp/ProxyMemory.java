/*
 * Pairs a name with an amount of memory counted in bytes.
 */
package com.veldevel.ocp.core.model.odp;

import lombok.Data;

@Data
public class ProxyMemory {
    private String name;
    private Long memoryInBytes;
}

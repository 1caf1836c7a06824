/*
 * Mutable Lombok value object holding install and storage paths, a run user and two ports, with a
 * generated builder, getters, setters and both constructors.
 */
package com.veldevel.ocp.logservice.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LogServiceInstallAttributes {
    private String installPath;
    private String runUser;
    /**
     * Ports are boxed, so an unset port stays null rather than zero.
     */
    private Integer rpcPort;
    private Integer webPort;
    private String localStoragePath;
    private String objectStoragePath;
}

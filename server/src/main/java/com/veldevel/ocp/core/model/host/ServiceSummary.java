/*
 * Lombok model of a host service; HostMapperImpl.toServiceSummary copies type, name and version
 * one to one.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One service reserved on a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceSummary {
    private HostServiceType type;
    private String name;
    private String version;
}

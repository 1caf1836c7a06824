/*
 * Compact host view: id, name, address, SSH port, kind and status, without the location, services
 * and tags that Host carries.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostOverview {
    private Long id;
    private String name;
    private String innerIpAddress;
    private Integer sshPort;
    private String kind;
    private HostStatus status;
}

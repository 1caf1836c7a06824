/*
 * Holds a server's IP, its server and SQL ports, and its RootServerRole, with a Lombok builder and
 * accessors.
 */
package com.veldevel.ocp.core.model.ob;

import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One entry of a cluster's root server list.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RootServer {
    private String svrIp;
    private Integer svrPort;
    private Integer sqlPort;
    private RootServerRole role;
}

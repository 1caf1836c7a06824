/*
 * Host lookup filter: a required cluster name and an optional inner IP address.
 */
package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public class FindHostParams {
    @NotNull
    String clusterName;
    String innerIpAddress;
}

package com.veldevel.ocp.core.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.Getter;

/**
 * Whether this platform serves several platform clusters ({@code ocp.multi-cluster.enabled}, default false).
 */
@Getter
@Component
public class OcpClusterProperty {

    @Value("${ocp.multi-cluster.enabled:false}")
    private boolean multiClusterModeEnabled;
}

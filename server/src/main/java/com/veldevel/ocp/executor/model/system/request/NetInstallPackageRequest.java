package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Installs a package from the host's own package repositories; runs as an async agent task.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetInstallPackageRequest {
    private String name;
    private String relatedCommand;
}

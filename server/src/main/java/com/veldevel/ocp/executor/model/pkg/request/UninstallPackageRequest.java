/*
 * Names a package to uninstall, along with the install path it was put in.
 */
package com.veldevel.ocp.executor.model.pkg.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UninstallPackageRequest {
    private String name;
    private String installPath;
}

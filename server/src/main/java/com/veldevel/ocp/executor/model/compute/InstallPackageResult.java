/*
 * Pairs two path strings, packagePath and installPath; Lombok's builder leaves either null if not
 * set.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstallPackageResult {

    private String packagePath;

    private String installPath;

}

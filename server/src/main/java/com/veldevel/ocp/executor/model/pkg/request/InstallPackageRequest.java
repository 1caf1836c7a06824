package com.veldevel.ocp.executor.model.pkg.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Downloads a package from packageUrl and installs it, into installPath when given.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstallPackageRequest {
    private String packageUrl;
    private String fileName;
    private String installPath;
    private Boolean force;
}

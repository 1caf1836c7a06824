/*
 * Lombok data and builder model describing a package by six strings; the generated equals compares
 * all six.
 */
package com.veldevel.ocp.executor.model.pkg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PackageInfo {
    private String fullPackageName;
    private String name;
    private String version;
    private String buildNumber;
    private String os;
    private String architecture;
}

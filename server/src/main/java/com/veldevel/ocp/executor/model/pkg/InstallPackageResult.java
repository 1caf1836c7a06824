/*
 * Lombok data and builder holder pairing a boxed changed flag, null unless set, with a
 * PackageInfo.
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
public class InstallPackageResult {
    private Boolean changed;
    private PackageInfo packageInfo;
}

/*
 * Lombok @Data wrapper for a PackageInfo list; it has no builder, only a no-argument constructor.
 */
package com.veldevel.ocp.executor.model.pkg;

import java.util.List;

import lombok.Data;

@Data
public class GetPackageInfoResult {
    private List<PackageInfo> packageInfoList;
}

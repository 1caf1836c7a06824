/*
 * Lombok-backed holder of a cluster name and four counts, each starting at zero until set.
 */
package com.veldevel.ocp.configurl.model;

import lombok.Data;

@Data
public class DeleteObRootServiceInfoResult {
    private String clusterName;
    private int deleteTenantCount;
    private int deletedRsInfoCount;
    private int deleteClusterIdCount;
    private int deleteClusterGroupCount;
}

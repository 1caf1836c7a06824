/*
 * Lombok data holder for a cluster's install, data-disk and log-disk paths, built by builder or by
 * either constructor.
 */
package com.veldevel.ocp.obops.cluster.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClusterAttributes {

    private String installPath;
    private String dataDiskPath;
    private String logDiskPath;
}

/*
 * Lombok value for one upgrade step, holding the version, two boolean step flags and per-cluster
 * package lists.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeNode {
    private String obVersion;
    private boolean directUpgrade;
    private boolean replaceBinary;
    private List<UpgradeNodeClusterRpm> rpms;
}

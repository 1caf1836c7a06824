package com.veldevel.ocp.obops.common.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Upgrade stage strategy version
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UpgradeStageVersion {

    /**
     * Target OceanBase version of the upgrade stage
     */
    private String obVersion;

    /**
     * If upgrade the cluster to a target version directly
     */
    private boolean directUpgrade;
}

package com.veldevel.ocp.core.model.binlog;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Install path and run user of a binlog cluster, stored as JSON on the cluster row.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstallAttributes {

    private String installPath;

    private String runUser;
}

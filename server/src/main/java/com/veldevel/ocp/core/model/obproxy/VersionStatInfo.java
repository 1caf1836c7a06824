package com.veldevel.ocp.core.model.obproxy;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How many servers of a cluster run one version.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class VersionStatInfo {
    private String version;
    private Integer count;
}

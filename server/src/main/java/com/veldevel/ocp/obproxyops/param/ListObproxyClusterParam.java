package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of the obproxy cluster list; unset filters match every cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListObproxyClusterParam {

    /**
     * Part of the cluster name, matched case-insensitively.
     */
    private String name;

    private List<ObproxyClusterStatus> status;

    /**
     * Only clusters linked to this OB cluster name.
     */
    private String obClusterName;
}

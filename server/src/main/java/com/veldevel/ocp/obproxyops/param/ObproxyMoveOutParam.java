/*
 * Servers to move, by id, and the name of the cluster that should receive them.
 */
package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

@Data
public class ObproxyMoveOutParam {
    private List<Long> serverIds;
    private String targetClusterName;
}

package com.veldevel.ocp.core.model.obproxy;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Clusters that passed and failed a link check.
 */
@Data
public class CheckObLinkResult<T> {
    private List<T> passedClusters = new ArrayList<>();
    private List<T> failedClusters = new ArrayList<>();
}

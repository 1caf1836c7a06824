/*
 * Reads the cluster's resource_hard_limit parameter through a system operator and returns it
 * divided by 100. A value of "300" gives 3.0, and a blank or null value gives null.
 */
package com.veldevel.ocp.obops.resource.internal;

import com.veldevel.ocp.obops.resource.ClusterResourceService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusterResourceServiceImpl implements ClusterResourceService {

    /**
     * Package-private, so other classes in this package can read it.
     */
    static final String RESOURCE_HARD_LIMIT = "resource_hard_limit";

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public Double getOversellingFactor(Long clusterId) {
        String value = systemObOperatorFactory.createObOperator(clusterId).parameter()
                .getClusterParameterValue(RESOURCE_HARD_LIMIT);
        // trim allows surrounding whitespace; a non-numeric value makes parseDouble throw
        // NumberFormatException.
        return StringUtils.isBlank(value) ? null : Double.parseDouble(value.trim()) / 100D;
    }
}

/*
 * Builds a new OB operator on each call for a cluster's sys tenant as root, with connection
 * properties that the builder makes from the cluster record the cluster DAO manager returns for
 * the id.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operators on a cluster's sys tenant as its root user.
 */
@Component
public class SystemRootObOperatorFactory {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ObConnectPropertiesBuilder connectPropertiesBuilder;

    public ObOperator createObOperator(Long clusterId) {
        return new ObOperator(connectPropertiesBuilder.sysRoot(clusterDaoManager.nullSafeGetCluster(clusterId)));
    }
}

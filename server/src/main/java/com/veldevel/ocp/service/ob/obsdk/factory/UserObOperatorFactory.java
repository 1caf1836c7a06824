package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.CompactionOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operators on a cluster's sys tenant for operations a user asked for.
 */
@Component
public class UserObOperatorFactory {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ObConnectPropertiesBuilder connectPropertiesBuilder;

    public ObOperator createObOperator(Long clusterId) {
        return new ObOperator(connectPropertiesBuilder.sysRoot(clusterDaoManager.nullSafeGetCluster(clusterId)));
    }

    /**
     * An operator whose connection has been tried; throws when the sys tenant can't be reached.
     */
    public ObOperator tryGetObOperator(Long clusterId) {
        ObOperator operator = createObOperator(clusterId);
        operator.checkConnection();
        return operator;
    }

    public CompactionOperator createCompactionOperator(Long clusterId) {
        return createObOperator(clusterId).compaction();
    }
}

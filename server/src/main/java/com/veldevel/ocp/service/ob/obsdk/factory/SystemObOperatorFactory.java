/*
 * Builds OB operators for a cluster, looked up by id, that log in with the sys tenant login chosen
 * by ObConnectPropertiesBuilder.sysRoot. Each method builds a fresh ObOperator, so the connection
 * settings are rebuilt and the cluster's credential is read again on every call. The cluster,
 * stats, monitor and resource operators are taken from that new ObOperator.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operators on a cluster's sys tenant for the platform's own reading and upkeep.
 */
@Component
public class SystemObOperatorFactory {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ObConnectPropertiesBuilder connectPropertiesBuilder;

    /**
     * Builds the operator without calling checkConnection; callers that want an early failure use
     * tryGetObOperator instead.
     */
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

    public ClusterOperator createClusterOperator(Long clusterId) {
        // Each of these methods builds a separate ObOperator, so two calls for one cluster never
        // share an operator instance.
        return createObOperator(clusterId).cluster();
    }

    public StatsOperator createStatsOperator(Long clusterId) {
        return createObOperator(clusterId).stats();
    }

    public ObMonitorOperator createObMonitorOperator(Long clusterId) {
        return createObOperator(clusterId).monitor();
    }

    public ResourceOperator createResourceOperatorWithoutSqlLog(Long clusterId) {
        return createObOperator(clusterId).resource();
    }
}

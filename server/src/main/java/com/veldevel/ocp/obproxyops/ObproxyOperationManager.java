/*
 * Declares checks used around OBProxy operations: proxyro connection tests against OB cluster
 * entities, proxyro relation lookup, and running-state checks for OB and OBProxy clusters.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;

import java.util.List;

public interface ObproxyOperationManager {
    /**
     * Takes a plain proxyro password and OB cluster entities, and returns the outcome as a
     * CheckObLinkResult typed by ClusterInfo.
     */
    CheckObLinkResult<ClusterInfo> checkProxyroConnection(String proxyroPassword, List<ObClusterEntity> obClusters);

    /**
     * sync version
     */
    ProxyroRelationResource getProxyroRelations(ObproxyCluster obproxyCluster);

    /**
     * check ob cluster running.
     */
    void checkObClusterRunning(List<ClusterInfo> obClusters);

    void checkObproxyClusterRunning(List<ObproxyCluster> obproxyClusters);

}

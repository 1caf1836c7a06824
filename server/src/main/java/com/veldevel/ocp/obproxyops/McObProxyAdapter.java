/*
 * Declares how OBProxy clusters are tied to OB clusters through ob links, and how remote MC proxy
 * clusters are listed, attached and saved. Remote clusters are keyed either by McObproxyClusterKey
 * or by a cloud proxy cluster id, and no method here has a body.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;

import java.util.List;

public interface McObProxyAdapter {
    // related ob link
    List<ObproxyCluster> getRelatedObProxyCluster(ClusterInfo relatedObCluster);

    List<ClusterInfo> getRelatedObCluster(ObproxyCluster obproxyCluster);

    // MC proxy cluster
    List<ObproxyCluster> listAllRemoteMcObProxyCluster();

    List<ObproxyClusterEntity> listRemoteMcObProxyCluster(List<McObproxyClusterKey> mcClusterKeys);

    void attachCurrentOcpCluster(List<ObproxyCluster> clusters);

    /**
     * The two deleteMcObLink overloads differ only in argument order, Long then String versus
     * String then Long, so the argument types alone decide which one runs.
     */
    void deleteMcObLink(Long cloudObProxyClusterId, String clusterName);

    void deleteMcObLink(String obClusterName, Long cloudObProxyClusterId);

    List<ObproxyClusterEntity> findRemoteObProxyClusterEntities(String obClusterName);

    void attachOcpClusterInfo(ObproxyCluster obproxyCluster);

    void attachMcObLinks(ObproxyCluster obproxyCluster, boolean refreshObLinkStatus);

    /**
     * Returns the given links divided into two lists held in one Pair.
     */
    Pair<List<ObLinkParam>, List<ObLinkParam>> splitObLinkParm(List<ObLinkParam> addedLinks);

    void saveMcObLinks(Long cloudObproxyClusterId, List<ObLinkParam> cloudObLinkParams);

    void batchSaveMcObLink(List<McObproxyClusterKey> clusterKeys, List<ObLinkParam> remoteLinks);

}

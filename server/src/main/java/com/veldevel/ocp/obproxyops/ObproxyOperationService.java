/*
 * Declares the OBProxy cluster operations: creating and deleting clusters; adding, starting,
 * stopping, restarting, upgrading and removing servers; taking over and moving out proxies; and
 * changing passwords, ob links and SSL. Most calls return a TaskInstance from the task engine. The
 * precheck, the ob link checks, the proxyro relation lookup and addObLinkForObproxy instead return
 * their data directly.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkParam;
import com.veldevel.ocp.core.model.obproxy.CheckObLinkResult;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.obproxyops.param.AddObLinkParam;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyPasswordParam;
import com.veldevel.ocp.obproxyops.param.ChangeProxyroPasswordParam;
import com.veldevel.ocp.obproxyops.param.CreateObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.EnableObproxySSLParam;
import com.veldevel.ocp.obproxyops.param.InstallObproxyParam;
import com.veldevel.ocp.obproxyops.param.ObLinkParam;
import com.veldevel.ocp.obproxyops.param.ObproxyMoveOutParam;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverParam;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverPreCheckParam;
import com.veldevel.ocp.obproxyops.param.RestartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StopObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.UpgradeObproxyServerParam;

import java.util.List;

public interface ObproxyOperationService {

    TaskInstance createObproxyCluster(CreateObproxyClusterParam obproxyClusterParam);

    /**
     * Unlike the other server calls, this one is keyed by a server pool id rather than a cluster
     * id.
     */
    TaskInstance addObproxyServer(Long serverPoolId, InstallObproxyParam addObproxyServerParam);

    TaskInstance moveOutObproxyCluster(Long clusterId, ObproxyMoveOutParam obproxyMoveOutParam);

    TaskInstance deleteObproxyCluster(Long clusterId, DeleteObproxyClusterParam deleteObproxyClusterParam);

    TaskInstance takeOverObproxies(Long clusterId, ObproxyTakeOverParam obproxyTakeOverParam);

    /**
     * Returns a list of ObproxyHostPrecheckInfo rather than a task, so the result can be inspected
     * before takeOverObproxies is called for the same cluster.
     */
    List<ObproxyHostPrecheckInfo> takeOverPreCheck(Long clusterId, ObproxyTakeOverPreCheckParam obproxyTakeOverPreCheckParam);

    TaskInstance startObproxyServer(Long clusterId, StartObproxyServerParam startObproxyServerParam);

    TaskInstance stopObproxyServer(Long clusterId, StopObproxyServerParam stopObproxyServerParam);

    TaskInstance restartObproxyServer(Long clusterId, RestartObproxyServerParam restartObproxyServerParam);

    TaskInstance deleteObproxyServer(Long clusterId, DeleteObproxyServerParam deleteObproxyServerParam);

    TaskInstance upgradeObproxyServer(Long clusterId, UpgradeObproxyServerParam upgradeObproxyServerParam);

    TaskInstance changeProxysysPassword(Long clusterId, ChangeObproxyPasswordParam changeObproxyPasswordParam);

    /**
     * Three calls add ob links: addObLinks takes a cluster id and a list and returns a task,
     * batchAddObLink takes one AddObLinkParam with no cluster id, and addObLinkForObproxy returns
     * ObLinkEntity records.
     */
    TaskInstance addObLinks(Long clusterId, List<ObLinkParam> addedObLinks);

    TaskInstance batchAddObLink(AddObLinkParam obLinks);

    /**
     * checkObLinksWhenCreate takes only the check parameters, while checkObLinkForObproxy also
     * takes a cluster id; both return a CheckObLinkResult typed by ClusterInfo.
     */
    CheckObLinkResult<ClusterInfo> checkObLinksWhenCreate(CheckObLinkParam checkObLinkParam);

    CheckObLinkResult<ClusterInfo> checkObLinkForObproxy(Long clusterId, CheckObLinkParam checkObLinkParam);

    ProxyroRelationResource getProxyroRelations(Long clusterId);

    TaskInstance changeProxyroPassword(Long clusterId, ChangeProxyroPasswordParam param);

    TaskInstance setProxyId(List<Long> clusterIds);

    List<ObLinkEntity> addObLinkForObproxy(Long clusterId, List<ObLinkParam> addedObLinks);

    /**
     * enableSSL and updateSSLCertificates share EnableObproxySSLParam, while disableSSL needs only
     * the cluster id.
     */
    TaskInstance enableSSL(Long clusterId, EnableObproxySSLParam params);

    TaskInstance updateSSLCertificates(Long clusterId, EnableObproxySSLParam params);

    TaskInstance disableSSL(Long clusterId);
}

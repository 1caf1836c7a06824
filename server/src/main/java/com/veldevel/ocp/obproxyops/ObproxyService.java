/*
 * Declares reading, updating and deleting OBProxy clusters and servers against their metadb
 * entities. It covers paged and named cluster listing, server status updates, ob link deletion,
 * health and metric collection, and streaming status analysis. Three members have default bodies,
 * so an implementation that does not override them gets a null tag result and lock and unlock
 * calls that do nothing.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.obproxyops.param.DeleteObLinkParam;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObProxyStatusAnalyzeParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;

import reactor.core.publisher.Flux;

public interface ObproxyService {

    /**
     * The three listObproxyClusters overloads differ: the filtered one returns a Page shaped by
     * the Pageable, the no-argument one also returns a Page, and the name overload returns a plain
     * List.
     */
    Page<ObproxyCluster> listObproxyClusters(ListObproxyClusterParam listObproxyClustersParam, Pageable pageable);

    Page<ObproxyCluster> listObproxyClusters();

    List<ObproxyCluster> listObproxyClusters(String clusterName);

    List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName);

    List<ObproxyCluster> listObproxyClustersWithoutObConnectionsWithAuth(String obClusterName, Long organizationId);

    List<ObproxyCluster> listObproxyClustersWithoutObConnections(String obClusterName, Long organizationId);

    List<ObproxyClusterEntity> listAllObproxyCluster();

    /**
     * The five-argument form also takes expected server and operate statuses alongside the new
     * ones, while the three-argument form below takes only the new values.
     */
    void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus expectedStatus,
            ObproxyServerStatus status, OperateStatus expectedOperateStatus, OperateStatus operateStatus);

    void updateObproxyServerStatusAndOperateStatus(Long serverId, ObproxyServerStatus status,
            OperateStatus operateStatus);

    ObproxyServerEntity nullSafeGetServer(Long serverId);

    ObproxyServerEntity nullSafeGetServerForUpdate(Long serverId);

    ObproxyClusterEntity nullSafeGetCluster(Long clusterId);

    ObproxyCluster updateObproxyCluster(Long clusterId, UpdateObproxyClusterParam updateObproxyClusterParam);

    ObproxyCluster getObproxyCluster(Long clusterId);

    ObproxyCluster getObproxyClusterWithoutObConnections(Long clusterId);

    void batchDeleteObLinks(DeleteObLinkParam deleteObLinkParam);

    /**
     * deleteObLinks takes an OB cluster id and name, with or without a list of OBProxy cluster
     * ids, while deleteObLink takes a name and a single OBProxy cluster id.
     */
    void deleteObLinks(Long obClusterId, String obClusterName, List<Long> obproxyClusterIds);

    void deleteObLinks(Long obClusterId, String obClusterName);

    void deleteObLink(String obClusterName, Long obproxyClusterId);

    void deleteObproxyCluster(Long clusterId);

    Set<String> getConnectableObclusterNames(String clusterName);

    void checkObproxyServers(List<ObproxyServerEntity> obproxyServers);

    void collectObproxyMetrics(List<ObproxyServerEntity> obproxyServers);

    void updateObproxyStatus(Long clusterId, ObproxyServerStatus obproxyServerStatus);

    ObproxyClusterEntity removeServerFromCluster(List<Long> serverIds, boolean stopServer);

    List<ObproxyCluster> listOverviewObproxy();

    /**
     * By default this returns null instead of a cluster, so callers of an implementation that does
     * not override it must handle a null result.
     */
    default ObproxyCluster tagResource(Long id, List<ResourceTagRequest> requests) {
        return null;
    }

    default void lockObproxyCluster(Long clusterId) {}

    default void unlockObproxyCluster(Long clusterId) {}

    ObproxyClusterEntity saveObproxyCluster(ObproxyClusterEntity obproxyClusterEntity);

    /**
     * Returns a reactive Flux of server-sent events with String data, so results arrive as a
     * stream of events rather than one value.
     */
    Flux<ServerSentEvent<String>> analyzeObProxyClusterStatus(Long clusterId, ObProxyStatusAnalyzeParam param);

    String getObproxyConfigUrl(ObproxyClusterEntity clusterEntity, Optional<OcpAzone> azone);
}

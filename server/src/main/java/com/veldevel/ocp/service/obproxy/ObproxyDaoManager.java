/*
 * Wraps three Spring Data repositories, for obproxy clusters, servers and OB links, so services
 * read and write these metadb rows in one place. Lookups come in two forms: find methods return
 * Optional, and nullSafeGet methods throw NotFoundException when the row is absent. Saves flush at
 * once, and deleting a cluster also deletes its servers and links.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the metadb records of obproxy clusters, their servers and their OB links.
 */
@Component
public class ObproxyDaoManager {

    @Autowired
    private ObproxyClusterRepository clusterRepository;

    @Autowired
    private ObproxyServerRepository serverRepository;

    @Autowired
    private ObLinkRepository obLinkRepository;

    public Optional<ObproxyClusterEntity> findCluster(Long clusterId) {
        return clusterRepository.findById(clusterId);
    }

    /**
     * Throws NotFoundException with OBPROXY_CLUSTER_NOT_FOUND when no cluster has this id, so
     * callers never get null here.
     */
    public ObproxyClusterEntity nullSafeGetCluster(Long clusterId) {
        return findCluster(clusterId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, ObproxyClusterEntity.class, clusterId));
    }

    public Optional<ObproxyServerEntity> findServer(Long serverId) {
        return serverRepository.findById(serverId);
    }

    /**
     * Unlike the cluster lookup, a missing server reports the generic COMMON_NOT_FOUND code.
     */
    public ObproxyServerEntity nullSafeGetServer(Long serverId) {
        return findServer(serverId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, ObproxyServerEntity.class, serverId));
    }

    public List<ObproxyClusterEntity> findAllClusters() {
        return clusterRepository.findAll();
    }

    public Page<ObproxyClusterEntity> findClusters(Specification<ObproxyClusterEntity> spec, Pageable pageable) {
        return clusterRepository.findAll(spec, pageable);
    }

    public ObproxyClusterEntity saveCluster(ObproxyClusterEntity entity) {
        // saveAndFlush writes the row now rather than at commit, so a constraint failure surfaces
        // in this call.
        return clusterRepository.saveAndFlush(entity);
    }

    public ObproxyServerEntity saveServer(ObproxyServerEntity entity) {
        return serverRepository.saveAndFlush(entity);
    }

    public List<ObLinkEntity> findObLinks(Long obproxyClusterId) {
        return obLinkRepository.findByObproxyClusterId(obproxyClusterId);
    }

    public List<ObLinkEntity> findObLinksByObClusterName(String obClusterName) {
        return obLinkRepository.findByClusterName(obClusterName);
    }

    public void deleteObLinks(List<ObLinkEntity> obLinks) {
        obLinkRepository.deleteAll(obLinks);
    }

    /**
     * Children go first: the cluster's servers, then the links found by its id, then the cluster
     * row itself. Unlike the saves, these deletes are not flushed here.
     */
    public void deleteCluster(ObproxyClusterEntity cluster) {
        serverRepository.deleteAll(cluster.getServers());
        obLinkRepository.deleteAll(obLinkRepository.findByObproxyClusterId(cluster.getId()));
        clusterRepository.delete(cluster);
    }
}

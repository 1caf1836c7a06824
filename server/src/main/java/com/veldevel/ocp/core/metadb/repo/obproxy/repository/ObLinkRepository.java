/*
 * Spring Data repository for ObLinkEntity with two derived finders.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObLinkRepository extends JpaRepository<ObLinkEntity, Long> {

    /**
     * Matches on obproxy_cluster_id and returns an empty list when there is none.
     */
    List<ObLinkEntity> findByObproxyClusterId(Long obproxyClusterId);

    List<ObLinkEntity> findByClusterName(String clusterName);
}

/*
 * Looks up, creates and deletes cluster groups by name through the group repository. Each write
 * runs in its own transaction that rolls back on any exception, checked ones included.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterGroupRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ClusterGroupServiceImpl implements ClusterGroupService {

    @Autowired
    private ObClusterGroupRepository clusterGroupRepository;

    @Override
    public ObClusterGroupEntity getByName(String name) {
        // Converts the repository's Optional into null when no group has this name.
        return clusterGroupRepository.findByName(name).orElse(null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public long create(String name, String description) {
        ObClusterGroupEntity group = ObClusterGroupEntity.builder().name(name).description(description).build();
        // saveAndFlush sends the insert to the database inside this call, so the returned copy
        // carries the assigned id and a rejected insert throws from here.
        group = clusterGroupRepository.saveAndFlush(group);
        log.info("Cluster group created, name={}, id={}", name, group.getId());
        return group.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int deleteByName(String name) {
        // Returns the repository's count unchanged, so 0 means no group had this name.
        return clusterGroupRepository.deleteByName(name);
    }
}

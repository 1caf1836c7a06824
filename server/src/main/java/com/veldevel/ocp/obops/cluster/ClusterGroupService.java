package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterGroupEntity;

/**
 * Cluster groups: one per OB cluster name, holding the primary and its standbys.
 */
public interface ClusterGroupService {

    /**
     * The group of this name, or null.
     */
    ObClusterGroupEntity getByName(String name);

    /**
     * Creates a group and returns its id.
     */
    long create(String name, String description);

    /**
     * Deletes the group of this name and returns the number of rows deleted.
     */
    int deleteByName(String name);
}

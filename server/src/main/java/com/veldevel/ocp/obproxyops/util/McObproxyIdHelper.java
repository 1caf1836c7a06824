package com.veldevel.ocp.obproxyops.util;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import java.util.List;

/**
 * Helper interface for managing obproxy IDs.
 */
public interface McObproxyIdHelper {

    /**
     * Generates a list of obproxy IDs.
     *
     * @param obproxyCount the number of obproxy IDs to generate
     * @return a list of obproxy IDs
     */
    List<Long> generateObproxyId(int obproxyCount);

    /**
     * Assigns obproxy IDs to a list of obproxy servers.
     *
     * @param servers the list of obproxy servers to which IDs will be assigned
     */
    void assignObproxyId(List<ObproxyServerEntity> servers);
}

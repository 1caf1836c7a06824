/*
 * Deletes the stored cluster index-to-ID mappings for one cluster by name and passes the mapper's
 * result straight back.
 */
package com.veldevel.ocp.configurl;

import com.veldevel.ocp.core.configurl.dao.ObClusterIdxIdMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConfigUrlClusterIdService {

    @Autowired
    private ObClusterIdxIdMapper clusterIdxIdMapper;

    /**
     * Returns whatever count the mapper reports for the delete.
     */
    public int deleteByClusterName(String clusterName) {
        return clusterIdxIdMapper.deleteByClusterName(clusterName);
    }
}

/*
 * Reads and writes system event history rows in the monitor database through a Spring-injected
 * MyBatis mapper rather than a JPA repository, so both the query and the batch write run whatever
 * SQL that mapper defines.
 */
package com.veldevel.ocp.perf.awr.internal.access;

import com.veldevel.ocp.perf.awr.access.ObHistSystemEventAccess;
import com.veldevel.ocp.perf.awr.entity.ObHistSystemEventEntity;
import com.veldevel.ocp.perf.awr.monitordb.dao.ObHistSystemEventMapper;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Monitordb implementation over the MyBatis mapper.
 */
@Service
public class ObHistSystemEventDbAccessImpl implements ObHistSystemEventAccess {

    @Autowired
    private ObHistSystemEventMapper mapper;

    @Override
    public List<ObHistSystemEventEntity> findBySnapshotIdIn(Long obClusterId, String clusterName,
            List<Long> snapshotIdList) {
        // The cluster id, cluster name and snapshot ids are passed through as given.
        return mapper.findBySnapshotIdIn(obClusterId, clusterName, snapshotIdList);
    }

    @Override
    public void batchReplaceInto(List<ObHistSystemEventEntity> systemEventEntityList) {
        mapper.batchReplaceInto(systemEventEntityList);
    }
}

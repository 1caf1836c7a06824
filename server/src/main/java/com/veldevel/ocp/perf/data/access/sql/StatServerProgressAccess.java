/*
 * Declares progress-record lookups by a single key, by one or several keys within a cluster and
 * server IP, and by server IP with a maximum update time, plus a save that returns an int.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.StatServerProgressEntity;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public interface StatServerProgressAccess {

    List<StatServerProgressEntity> findByKey(String key);

    List<StatServerProgressEntity> findByKeyAndCluster(String key, Long clusterId, String svrIp);

    List<StatServerProgressEntity> findByKeysAndCluster(Collection<String> keys, Long clusterId, String svrIp);

    List<StatServerProgressEntity> findServers(String svrIp, Timestamp maxUpdateTime);

    int save(StatServerProgressEntity statProgressEntity);
}

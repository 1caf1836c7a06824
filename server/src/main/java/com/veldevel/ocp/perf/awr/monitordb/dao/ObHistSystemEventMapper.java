/*
 * MyBatis mapper for per-snapshot wait-event rows in ob_hist_system_event. Rows are scoped by
 * ob_cluster_id and cluster_name together. findBySnapshotIdIn reads rows for several snapshots at
 * once, and batchReplaceInto writes a whole batch in one statement.
 */
package com.veldevel.ocp.perf.awr.monitordb.dao;

import com.veldevel.ocp.perf.awr.entity.ObHistSystemEventEntity;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ObHistSystemEventMapper {
    /**
     * The foreach turns snapshotIds into an IN list, so [3, 5] becomes IN (?, ?). An empty list
     * would render IN (), so callers must pass at least one id. Rows come back sorted by
     * snapshot_id ascending. ob_cluster_id, cluster_name and ip are not selected.
     */
    @Select("<script>"
        + "SELECT snapshot_id, ob_tenant_id, event_id, event_name, wait_class, total_waits, total_timeouts, "
        + "time_waited_us, end_interval_time,create_time,update_time "
        + "FROM ob_hist_system_event WHERE ob_cluster_id = #{obClusterId} and cluster_name = #{clusterName} "
        + "and snapshot_id IN "
        + "<foreach collection='snapshotIds' item='snapshotId' open='(' separator=',' close=')'> #{snapshotId} </foreach> "
        + " ORDER BY snapshot_id ASC"
        + " </script> ")
    List<ObHistSystemEventEntity> findBySnapshotIdIn(@Param("obClusterId") Long obClusterId,
        @Param("clusterName") String clusterName,
        @Param("snapshotIds") List<Long> snapshotIds);

    /**
     * REPLACE INTO removes an existing row that has the same key before inserting, so rewriting a
     * snapshot overwrites it instead of duplicating it. All entities become tuples of one
     * multi-row VALUES list.
     */
    @Insert("<script>"
        + " REPLACE INTO ob_hist_system_event (ob_cluster_id, cluster_name, snapshot_id, ob_tenant_id, ip, event_id, "
        + "event_name, wait_class, total_waits, total_timeouts, time_waited_us, end_interval_time) VALUES "
        + "<foreach collection='entities' item='item' index='index' separator=','> "
        + "(#{item.obClusterId}, #{item.clusterName}, #{item.snapshotId}, #{item.obTenantId}, #{item.ip}, #{item.eventId}, "
        + "#{item.eventName}, #{item.waitClass}, #{item.totalWaits}, "
        + "#{item.totalTimeouts}, #{item.timeWaitedUs}, #{item.endIntervalTime})"
        + "</foreach>"
        + " </script>")
    void batchReplaceInto(@Param("entities") List<ObHistSystemEventEntity> entities);
}

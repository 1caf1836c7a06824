/*
 * MyBatis mapper that stores one cluster-level snapshot row in ob_hist_cluster and reads it back
 * by the cluster id and snapshot id pair. The insert writes twelve columns. The select also
 * returns create_time and update_time, which this mapper never writes.
 */
package com.veldevel.ocp.perf.awr.monitordb.dao;

import com.veldevel.ocp.perf.awr.entity.ObHistClusterEntity;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ObHistClusterMapper {
    /**
     * Each #{...} name is bound to the property of the same name on the entity, in this column
     * order.
     */
    @Insert("INSERT INTO ob_hist_cluster(cluster_id, ob_cluster_id, cluster_name, cluster_create_time, ob_version, "
        + "type, snapshot_id, server_count, tenant_count, start_compaction_time, end_compaction_time, end_interval_time) values "
        + "(#{clusterId}, #{obClusterId}, #{clusterName}, #{clusterCreateTime}, #{obVersion}, #{type}, "
        + "#{snapshotId},  #{serverCount}, #{tenantCount}, #{startCompactionTime}, #{endCompactionTime},"
        + " #{endIntervalTime})")
    void addSnapshot(ObHistClusterEntity entity);

    /**
     * Returns the single matching row, or null if none matches. MyBatis throws if the pair matches
     * more than one row.
     */
    @Select("SELECT cluster_id, ob_cluster_id, cluster_name, "
        + "cluster_create_time, ob_version, type, snapshot_id,"
        + "server_count, tenant_count, start_compaction_time, "
        + "end_compaction_time, end_interval_time, create_time, "
        + "update_time "
        + "FROM ob_hist_cluster WHERE cluster_id = #{clusterId} "
        + "AND snapshot_id = #{snapshotId}")
    ObHistClusterEntity getSnapshot(@Param("clusterId") Long clusterId,
        @Param("snapshotId") Long snapshotId);
}

package com.veldevel.ocp.core.configurl.dao;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * The index ids handed out to OB clusters of one name (ob_cluster_idx_id).
 */
@Mapper
public interface ObClusterIdxIdMapper {

    @Delete("DELETE FROM ob_cluster_idx_id WHERE cluster_name = #{clusterName}")
    int deleteByClusterName(@Param("clusterName") String clusterName);
}

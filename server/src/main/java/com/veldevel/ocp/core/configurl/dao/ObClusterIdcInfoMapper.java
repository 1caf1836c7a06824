/*
 * Reads the distinct (region, IDC) pairs of an OB cluster by joining ob_zone to ob_cluster on the
 * cluster id, skipping offline clusters. DISTINCT makes several zones in one IDC yield one
 * ObClusterIdcRegion, and results are sorted by region, then idc.
 */
package com.veldevel.ocp.core.configurl.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Region and IDC of each zone of an OB cluster.
 */
@Mapper
public interface ObClusterIdcInfoMapper {

    @Select("SELECT DISTINCT z.region_name AS region, z.idc_name AS idc FROM ob_zone z"
            + " JOIN ob_cluster c ON z.cluster_id = c.id"
            + " WHERE c.name = #{clusterName} AND c.ob_cluster_id = #{obClusterId} AND c.offline = 0"
            + " ORDER BY region, idc")
    List<ObClusterIdcRegion> selectIdcRegionInfoByClusterNameAndId(@Param("clusterName") String clusterName,
            @Param("obClusterId") Long obClusterId);

    /**
     * Matches every online cluster that shares the name, so pairs from clusters with different OB
     * cluster ids are merged into one list.
     */
    @Select("SELECT DISTINCT z.region_name AS region, z.idc_name AS idc FROM ob_zone z"
            + " JOIN ob_cluster c ON z.cluster_id = c.id WHERE c.name = #{clusterName} AND c.offline = 0"
            + " ORDER BY region, idc")
    List<ObClusterIdcRegion> selectIdcRegionInfoByClusterName(@Param("clusterName") String clusterName);
}

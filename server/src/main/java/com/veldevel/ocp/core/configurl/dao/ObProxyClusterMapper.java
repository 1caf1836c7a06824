package com.veldevel.ocp.core.configurl.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Obproxy clusters as the config server needs them: which ones reach an OB cluster.
 */
@Mapper
public interface ObProxyClusterMapper {

    /**
     * Returns a new modifiable list; the cache adds the multi-cluster names to it.
     */
    @Select("SELECT DISTINCT p.name FROM obproxy_cluster p JOIN obproxy_ob_link l ON l.obproxy_cluster_id = p.id"
            + " WHERE l.cluster_name = #{clusterName} ORDER BY p.name")
    List<String> selectNamesByLinkedObCluster(@Param("clusterName") String clusterName);

    @Select("SELECT COUNT(*) > 0 FROM obproxy_cluster WHERE name = #{name}")
    boolean obproxyClusterExists(@Param("name") String name);
}

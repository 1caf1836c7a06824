/*
 * MyBatis mapper that reads and updates the mc_* tables with annotation SQL. The two column
 * constants are SELECT prefixes shared by the cluster queries and the tenant queries. Each aliases
 * columns so that rows map onto ObClusterInfo or ObTenantInfo, and each query appends only its
 * WHERE and ORDER BY clauses. Cluster lookups match on the name alone or on the name plus the OB
 * cluster id. The only write is the root server update.
 */
package com.veldevel.ocp.core.configurl.dao;

import com.veldevel.ocp.core.configurl.model.ObClusterInfo;
import com.veldevel.ocp.core.configurl.model.ObTenantInfo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The config server's view of the multi-cluster tables (mc_*), which hold the OB clusters,
 * tenants and obproxy clusters of every OCP cluster in multi-cluster mode.
 */
@Mapper
public interface McConfigServerRepo {

    /**
     * ocp_ob_cluster_id is aliased to id, so ObClusterInfo.id is filled from that column rather
     * than from a row id.
     */
    String CLUSTER_INFO_COLUMNS = "SELECT ocp_ob_cluster_id AS id, ob_cluster_name AS name, ob_cluster_id, type,"
            + " group_name, rootserver_json FROM mc_ob_cluster";

    String TENANT_INFO_COLUMNS = "SELECT ob_tenant_id, tenant_name AS name, ob_cluster_name AS cluster_name,"
            + " ob_cluster_id, role, service_name FROM mc_ob_tenant";

    @Select(CLUSTER_INFO_COLUMNS + " ORDER BY id")
    List<ObClusterInfo> selectAllObCluster();

    @Select(CLUSTER_INFO_COLUMNS + " WHERE ob_cluster_name = #{name} ORDER BY id")
    List<ObClusterInfo> selectObClusterByName(@Param("name") String name);

    /**
     * LIMIT 1 keeps a duplicate (name, id) pair from breaking the single-object return. With no
     * ORDER BY, which of the duplicates comes back is not fixed.
     */
    @Select(CLUSTER_INFO_COLUMNS + " WHERE ob_cluster_name = #{name} AND ob_cluster_id = #{obClusterId} LIMIT 1")
    ObClusterInfo selectObClusterByNameAndObClusterId(@Param("name") String name,
            @Param("obClusterId") Long obClusterId);

    @Select(TENANT_INFO_COLUMNS + " ORDER BY id")
    List<ObTenantInfo> selectAllObTenantInfo();

    /**
     * In SQL, ob_cluster_id = NULL is never true, so the second branch lets a null obClusterId
     * match rows with a null id. For example, ("c1", null) returns only the c1 tenants without an
     * id, and ("c1", 5) returns only those with 5.
     */
    @Select(TENANT_INFO_COLUMNS + " WHERE ob_cluster_name = #{clusterName}"
            + " AND (ob_cluster_id = #{obClusterId} OR (#{obClusterId} IS NULL AND ob_cluster_id IS NULL)) ORDER BY id")
    List<ObTenantInfo> selectObTenantByClusterNameAndObClusterId(@Param("clusterName") String clusterName,
            @Param("obClusterId") Long obClusterId);

    @Select("SELECT DISTINCT obproxy_cluster_name FROM mc_ob_cluster_obproxy WHERE ob_cluster_name = #{clusterName}"
            + " ORDER BY obproxy_cluster_name")
    List<String> selectObProxyNameByLinkedObCluster(@Param("clusterName") String clusterName);

    /**
     * COUNT(*) > 0 yields 1 or 0, which MyBatis maps to the boolean result.
     */
    @Select("SELECT COUNT(*) > 0 FROM mc_obproxy_cluster WHERE name = #{name}")
    boolean obproxyClusterExists(@Param("name") String name);

    /**
     * Returns the affected row count, where 0 means no row matched. A null obClusterId matches
     * nothing, since = NULL is never true.
     */
    @Update("UPDATE mc_ob_cluster SET type = #{type}, rootserver_json = #{rootserverJson}, update_time = NOW()"
            + " WHERE ob_cluster_name = #{name} AND ob_cluster_id = #{obClusterId}")
    int updateObClusterRootServer(@Param("name") String name, @Param("obClusterId") Long obClusterId,
            @Param("type") String type, @Param("rootserverJson") String rootserverJson);
}

/*
 * MyBatis mapper for ob_tenant. Reads share TENANT_INFO_COLUMNS, an inner join to ob_cluster that
 * supplies the cluster name and the OB cluster id, so a tenant whose cluster row is gone is never
 * returned. Updates and the first two deletes key tenants by the cluster's metadb id plus the
 * tenant name. deleteTenantByClusterName instead joins on the cluster name and clears the tenants
 * of every cluster with that name.
 */
package com.veldevel.ocp.core.configurl.dao;

import com.veldevel.ocp.core.configurl.model.ObTenantInfo;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The config server's view of ob_tenant: tenants with their cluster name and service name.
 */
@Mapper
public interface ObTenantMapper {

    /**
     * The tenant name is selected as name and the cluster name as cluster_name, matching the
     * ObTenantInfo fields.
     */
    String TENANT_INFO_COLUMNS = "SELECT t.ob_tenant_id, t.name, c.name AS cluster_name, c.ob_cluster_id, t.role,"
            + " t.service_name FROM ob_tenant t JOIN ob_cluster c ON t.cluster_id = c.id";

    /**
     * A null obClusterId matches clusters whose id is null, as in the mc_* query, and offline
     * clusters are skipped.
     */
    @Select(TENANT_INFO_COLUMNS + " WHERE c.name = #{clusterName} AND c.offline = 0"
            + " AND (c.ob_cluster_id = #{obClusterId} OR (#{obClusterId} IS NULL AND c.ob_cluster_id IS NULL))"
            + " ORDER BY t.id")
    List<ObTenantInfo> selectByClusterNameAndObClusterId(@Param("clusterName") String clusterName,
            @Param("obClusterId") Long obClusterId);

    @Select(TENANT_INFO_COLUMNS + " WHERE c.offline = 0 ORDER BY t.id")
    List<ObTenantInfo> selectAllObTenantInfo();

    /**
     * Has no offline filter, so it also returns tenants of offline clusters, across all clusters
     * of that name.
     */
    @Select(TENANT_INFO_COLUMNS + " WHERE c.name = #{clusterName} AND t.name = #{tenantName} ORDER BY t.id")
    List<ObTenantInfo> selectByClusterNameAndTenantName(@Param("clusterName") String clusterName,
            @Param("tenantName") String tenantName);

    /**
     * Reads the cluster id from the entity's nested obCluster, which must be set and hold a saved
     * id. The generated key is written back to tenant.id.
     */
    @Insert("INSERT INTO ob_tenant (cluster_id, ob_tenant_id, name, role, status, zone_list, locality, service_name,"
            + " service_name_status, create_time, update_time) VALUES (#{obCluster.id}, #{obTenantId}, #{name},"
            + " #{role}, #{status}, #{zoneListStr}, #{locality}, #{serviceName}, #{serviceNameStatus}, NOW(), NOW())")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    int insert(ObTenantEntity tenant);

    /**
     * Returns the affected row count, where 0 means there is no tenant of that name in that
     * cluster.
     */
    @Update("UPDATE ob_tenant SET role = #{role}, service_name = #{serviceName}, update_time = NOW()"
            + " WHERE cluster_id = #{clusterId} AND name = #{name}")
    int updateRoleAndServiceName(@Param("clusterId") Long clusterId, @Param("name") String name,
            @Param("role") String role, @Param("serviceName") String serviceName);

    /**
     * Removes at most the named tenants of one cluster row, chosen by metadb id rather than by
     * name.
     */
    @Delete("DELETE FROM ob_tenant WHERE cluster_id = #{clusterId} AND name = #{name}")
    int deleteTenant(@Param("clusterId") Long clusterId, @Param("name") String name);

    @Delete("DELETE FROM ob_tenant WHERE cluster_id = #{clusterId}")
    int deleteTenantByClusterId(@Param("clusterId") Long clusterId);

    /**
     * This multi-table DELETE removes only t rows. Tenants of offline clusters with that name are
     * removed too.
     */
    @Delete("DELETE t FROM ob_tenant t JOIN ob_cluster c ON t.cluster_id = c.id WHERE c.name = #{clusterName}")
    int deleteTenantByClusterName(@Param("clusterName") String clusterName);
}

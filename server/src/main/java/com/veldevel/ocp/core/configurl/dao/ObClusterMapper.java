/*
 * MyBatis mapper for ob_cluster. Reads use two SELECT prefixes: one is joined to ob_cluster_group
 * for the group name and fills ObClusterInfo, the other is plain, carries status and fills
 * ObClusterRootserver. The reads and the two root server updates filter on offline = 0, so a row
 * marked by offlineByNameAndObClusterId drops out of them. The raw root server JSON list, the
 * offline call and the deletes reach rows in either state. insert writes the generated key back
 * into the entity.
 */
package com.veldevel.ocp.core.configurl.dao;

import com.veldevel.ocp.core.configurl.model.ObClusterInfo;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * The config server's view of ob_cluster. Clusters taken offline through the config URL API stay
 * in the table (offline = 1) but are no longer served.
 */
@Mapper
public interface ObClusterMapper {

    /**
     * The LEFT JOIN keeps clusters that have no group or no matching group row, and their
     * group_name comes back null.
     */
    String CLUSTER_INFO_COLUMNS = "SELECT c.id, c.name, c.ob_cluster_id, c.type, g.name AS group_name, c.rootserver_json"
            + " FROM ob_cluster c LEFT JOIN ob_cluster_group g ON c.group_id = g.id";

    String ROOTSERVER_COLUMNS = "SELECT id, name, ob_cluster_id, type, status, rootserver_json FROM ob_cluster";

    @Select(CLUSTER_INFO_COLUMNS + " WHERE c.name = #{name} AND c.offline = 0 ORDER BY c.id")
    List<ObClusterInfo> selectObClusterByName(@Param("name") String name);

    @Select(CLUSTER_INFO_COLUMNS + " WHERE c.offline = 0 ORDER BY c.id")
    List<ObClusterInfo> selectAllObCluster();

    /**
     * Returns a single object, so if more than one online row shares the name and id, MyBatis
     * throws TooManyResultsException.
     */
    @Select(CLUSTER_INFO_COLUMNS + " WHERE c.name = #{name} AND c.ob_cluster_id = #{obClusterId} AND c.offline = 0")
    ObClusterInfo selectObClusterByNameAndObClusterId(@Param("name") String name,
            @Param("obClusterId") Long obClusterId);

    /**
     * Same single-row rule as above; a null obClusterId never matches, because = NULL is never
     * true.
     */
    @Select(ROOTSERVER_COLUMNS + " WHERE name = #{name} AND ob_cluster_id = #{obClusterId} AND offline = 0")
    ObClusterRootserver selectByNameAndObClusterId(@Param("name") String name, @Param("obClusterId") Long obClusterId);

    /**
     * A cluster without a type counts as primary, as in the root service lookup.
     */
    @Select(ROOTSERVER_COLUMNS + " WHERE name = #{name} AND offline = 0 AND (type IS NULL OR type = 'PRIMARY')"
            + " ORDER BY update_time DESC, id DESC LIMIT 1")
    ObClusterRootserver selectLatestPrimaryByName(@Param("name") String name);

    /**
     * Lists every online row of the name across all OB cluster ids, lowest id first.
     */
    @Select(ROOTSERVER_COLUMNS + " WHERE name = #{name} AND offline = 0 ORDER BY id")
    List<ObClusterRootserver> selectByName(@Param("name") String name);

    /**
     * One element per registered row, offline ones included; a row without JSON gives "".
     */
    @Select("SELECT COALESCE(rootserver_json, '') FROM ob_cluster WHERE name = #{name} AND ob_cluster_id = #{obClusterId}")
    List<String> selectRootServerByNameAndObClusterId(@Param("name") String name,
            @Param("obClusterId") Long obClusterId);

    /**
     * Overwrites the JSON of every online row with this name, whatever its OB cluster id, and
     * returns the affected row count.
     */
    @Update("UPDATE ob_cluster SET rootserver_json = #{rootserverJson}, update_time = NOW()"
            + " WHERE name = #{name} AND offline = 0")
    int updateRootserverByName(@Param("name") String name, @Param("rootserverJson") String rootserverJson);

    /**
     * Also sets type, and only for the one name and id pair. A null obClusterId matches nothing,
     * so the call returns 0.
     */
    @Update("UPDATE ob_cluster SET rootserver_json = #{rootserverJson}, type = #{type}, update_time = NOW()"
            + " WHERE name = #{name} AND ob_cluster_id = #{obClusterId} AND offline = 0")
    int updateRootserverByNameAndObClusterId(@Param("name") String name, @Param("obClusterId") Long obClusterId,
            @Param("rootserverJson") String rootserverJson, @Param("type") String type);

    /**
     * Has no offline filter, so calling it again on an already offline row still matches the row
     * and refreshes update_time.
     */
    @Update("UPDATE ob_cluster SET offline = 1, update_time = NOW() WHERE name = #{name} AND ob_cluster_id = #{obClusterId}")
    int offlineByNameAndObClusterId(@Param("name") String name, @Param("obClusterId") Long obClusterId);

    /**
     * useGeneratedKeys copies the new key into cluster.id after the insert. offline is not listed,
     * so it takes the column default.
     */
    @Insert("INSERT INTO ob_cluster (name, ob_cluster_id, group_id, type, status, ob_version, rootserver_json,"
            + " create_time, update_time) VALUES (#{name}, #{obClusterId}, #{groupId}, #{type}, #{status},"
            + " #{obVersion}, #{rootserverJson}, NOW(), NOW())")
    @Options(useGeneratedKeys = true, keyProperty = "id", keyColumn = "id")
    int insert(ObClusterEntity cluster);

    /**
     * Physically removes the matching rows, offline ones included, and touches only ob_cluster.
     */
    @Delete("DELETE FROM ob_cluster WHERE name = #{name} AND ob_cluster_id = #{obClusterId}")
    int deleteByNameAndObClusterId(@Param("name") String name, @Param("obClusterId") Long obClusterId);

    /**
     * Removes every row of the name across all OB cluster ids, online or offline.
     */
    @Delete("DELETE FROM ob_cluster WHERE name = #{name}")
    int deleteByName(@Param("name") String name);
}

/*
 * Reads and writes per-snapshot transaction rows in ob_hist_trans_stat_v2 through MyBatis
 * annotated SQL, one row per transaction per server per collection time. addTransaction stores
 * entities whose transIdString and wroteLogSizeByte properties go to trans_id and log_size_byte,
 * and the readers alias those columns back as trans_id_string and wrote_log_size_byte so the same
 * entity type round-trips. Every read filters on cluster id and cluster name together.
 * listServerMaxCollectionTs yields per-server latest collection times in the shape
 * listLatestTransByServerProgress takes, so the two together can fetch the newest snapshot of each
 * server.
 */
package com.veldevel.ocp.perf.transaction.monitordb.dao;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.entity.AggregatedTransStatEntity;
import com.veldevel.ocp.perf.transaction.entity.ObHistTransStatEntity;
import com.veldevel.ocp.perf.transaction.model.ServerCollectionProgress;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ObHistTransRawStatMapper {

    /**
     * Removes every row of the table, since there is no where clause; no cluster or tenant filter
     * applies.
     */
    @Delete("delete from ob_hist_trans_stat_v2")
    void delete();

    /**
     * Inserts one snapshot row; each #{...} name is a property of the entity, so renaming an
     * entity property means changing it here and in the column aliases of the select statements.
     */
    @Insert({"INSERT INTO ob_hist_trans_stat_v2(collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, trans_id,tx_id, session_id, log_size_byte, participants, sql_number, current_participant, trans_type, ctx_create_time, ctx_trans_state, ls_id) values (#{collectTime}, #{obClusterId},"
            + " #{clusterName}, #{obTenantId}, #{obServerId}, #{transIdString},#{txId}, #{sessionId},"
            + "  #{wroteLogSizeByte}, #{participants}, #{sqlNumber}, #{currentParticipant}, #{transType}, #{ctxCreateTime}, #{ctxTransState}, #{lsId})"})
    void addTransaction(ObHistTransStatEntity transaction);

    /**
     * For one tenant of one cluster, returns each server's newest collect_time strictly after the
     * given time, one entry per server that has any such row. Example: rows for server 1 at 100
     * and 200 and server 2 at 50, with collectTime 80, give only (200, server 1).
     */
    @Select({"select max(collect_time) collect_time, ob_server_id from ob_hist_trans_stat_v2 where ob_cluster_id = #{obClusterId} and"
            + " cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} and collect_time > #{collectTime} group by ob_server_id"})
    List<ServerCollectionProgress> listServerMaxCollectionTs(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("collectTime") Long collectTime
    );

    /**
     * Each progress entry adds one server and time pair, joined by OR, so two entries render as
     * ((ob_server_id = ? and collect_time = ? OR ob_server_id = ? and collect_time = ?)). AND
     * binds tighter than OR, so each pair stays together without its own parentheses. Only rows
     * from those exact server snapshots come back, for the given tenant.
     */
    @Select("<script>"
            + "select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, trans_id as trans_id_string,"
            + " tx_id, session_id, log_size_byte as wrote_log_size_byte, participants, sql_number, current_participant,"
            + " trans_type, ctx_create_time, ctx_trans_state, ls_id from ob_hist_trans_stat_v2 where ob_cluster_id =#{obClusterId} and "
            + "cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} "
            + " and "
            + "(<foreach collection='severCollections' item='item' index='index' separator=' OR ' open='(' close=')'> "
            + " ob_server_id = #{item.obServerId} and collect_time = #{item.collectTime}"
            + "</foreach>"
            + " )"
            + "</script> ")
    List<ObHistTransStatEntity> listLatestTransByServerProgress(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("severCollections") List<ServerCollectionProgress> severCollections
    );

    /**
     * Returns all rows of one tenant captured at exactly collectTime, that is a single collection
     * round across the servers of the cluster.
     */
    @Select({"select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, trans_id as trans_id_string,"
            + " tx_id, session_id, log_size_byte as wrote_log_size_byte, participants, sql_number, current_participant, trans_type"
            + ", ctx_create_time, ctx_trans_state, ls_id from ob_hist_trans_stat_v2 where ob_cluster_id =#{obClusterId} and"
            + " cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} "
            + " and collect_time = #{collectTime}"})
    List<ObHistTransStatEntity> listTransByCollectTime(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("collectTime") Long collectTime);

    /**
     * Counts rows across all tenants of the cluster in the half-open window collectStartTime <
     * collect_time <= collectEndTime, the same window queryAggregatedTransStats uses; the hint
     * asks the database to use idx_collect_time_cluster_info.
     */
    @Select({"select/*+ index(ob_hist_trans_stat_v2 idx_collect_time_cluster_info) */ count(1) from ob_hist_trans_stat_v2 where ob_cluster_id = #{obClusterId} and cluster_name = #{clusterName} and collect_time > #{collectStartTime} and collect_time <= #{collectEndTime}"})
    Integer queryTransStatCount(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("collectStartTime") Long collectStartTime,
            @Param("collectEndTime") Long collectEndTime);

    /**
     * Folds the window's snapshot rows into one row per transaction, grouped by cluster, tenant,
     * trans_id and tx_id. Duration is the largest collect_time minus ctx_create_time divided by
     * 1000000, so a row collected at 9000000 and created at 2000000 gives 7 seconds; log size is
     * the largest log_size_byte divided by 1024 twice, so 3145728 bytes is 3 MB. The having clause
     * keeps a transaction that passes either threshold, and limit caps the rows returned.
     */
    @Select({"select/*+ index(ob_hist_trans_stat_v2 idx_collect_time_cluster_info) */ ob_cluster_id, cluster_name, ob_tenant_id, trans_id as trans_id_string, tx_id,session_id, ctx_trans_state, trans_type, max((collect_time - ctx_create_time)/1000000) as trans_max_duration_seconds, max(log_size_byte)/1024/1024 as trans_max_log_size_mb, max(collect_time) as collect_end_time, min(ctx_create_time) as ctx_create_time, ls_id from ob_hist_trans_stat_v2 where ob_cluster_id = #{obClusterId} and cluster_name = #{clusterName} and collect_time > #{collectStartTime} and collect_time <= #{collectEndTime} group by ob_cluster_id,cluster_name,ob_tenant_id,trans_id,tx_id having trans_max_duration_seconds >= #{transMinDurationSeconds} or trans_max_log_size_mb >= #{transMinLogSizeMB} limit #{queryTransStatLimit}"})
    List<AggregatedTransStatEntity> queryAggregatedTransStats(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("collectStartTime") Long collectStartTime,
            @Param("collectEndTime") Long collectEndTime,
            @Param("transMinDurationSeconds") Long transMinDurationSeconds,
            @Param("transMinLogSizeMB") Double transMinLogSizeMB,
            @Param("queryTransStatLimit") Long queryTransStatLimit
    );

    /**
     * Matches trans_id with LIKE, so any wildcards come from the caller's pattern, and takes rows
     * from startTimeUs onward with no upper bound; tx_id is not in the column list, so it is not
     * filled on the returned entities.
     */
    @Select({"select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
            + "trans_id as trans_id_string, "
            + " session_id, "
            + "log_size_byte as wrote_log_size_byte, participants, sql_number, "
            + "current_participant, trans_type, ctx_create_time, ctx_trans_state, ls_id from ob_hist_trans_stat_v2 "
            + "where ob_cluster_id =#{obClusterId} and cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} "
            + " and trans_id like #{transIdLikeStr} and collect_time >= #{startTimeUs}"})
    List<ObHistTransStatEntity> listLatestTransByTransIdLike(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("transIdLikeStr") String transIdLikeStr,
            @Param("startTimeUs") Long startTimeUs);

    /**
     * Same columns and open-ended time bound as listLatestTransByTransIdLike, but matches tx_id
     * exactly.
     */
    @Select({"select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
            + "trans_id as trans_id_string, "
            + " session_id, "
            + "log_size_byte as wrote_log_size_byte, participants, sql_number, "
            + "current_participant, trans_type, ctx_create_time, ctx_trans_state, ls_id from ob_hist_trans_stat_v2 "
            + "where ob_cluster_id =#{obClusterId} and cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} "
            + " and tx_id = #{txId} and collect_time >= #{startTimeUs}"})
    List<ObHistTransStatEntity> listLatestTransByTxId(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("txId") Long txId,
            @Param("startTimeUs") Long startTimeUs);

    /**
     * Like listLatestTransByTransIdLike, but bounded on both sides; startTimeUs and endTimeUs are
     * both inclusive.
     */
    @Select({"select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
            + "trans_id as trans_id_string, "
            + " session_id, "
            + "log_size_byte as wrote_log_size_byte, participants, sql_number, "
            + "current_participant, trans_type, ctx_create_time, ctx_trans_state, ls_id from ob_hist_trans_stat_v2 "
            + "where ob_cluster_id =#{obClusterId} and cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} "
            + " and trans_id like #{transIdLikeStr} and collect_time >= #{startTimeUs} and collect_time <= #{endTimeUs}"})
    List<ObHistTransStatEntity> listTransByTransIdLike(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("transIdLikeStr") String transIdLikeStr,
            @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    /**
     * Exact tx_id match within the inclusive range startTimeUs to endTimeUs.
     */
    @Select({"select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
            + "trans_id as trans_id_string, "
            + " session_id, "
            + "log_size_byte as wrote_log_size_byte, participants, sql_number, "
            + "current_participant, trans_type, ctx_create_time, ctx_trans_state, ls_id from ob_hist_trans_stat_v2 "
            + "where ob_cluster_id =#{obClusterId} and cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} "
            + " and tx_id = #{txId} and collect_time >= #{startTimeUs} and collect_time <= #{endTimeUs}"})
    List<ObHistTransStatEntity> listTransByTxId(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("txId") Long txId,
            @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs);

    /**
     * Returns the earliest collect_time at or after startTimeUs whose ctx_trans_state is 3 or
     * more, for a trans_id matching the pattern; ascending order with limit 1 gives at most one
     * value, and MyBatis returns null when no row matches.
     */
    @Select({"select collect_time from ob_hist_trans_stat_v2 "
            + "where ob_cluster_id = #{obClusterId} and cluster_name = #{clusterName} and "
            + "ob_tenant_id = #{obTenantId} "
            + " and trans_id like #{transIdLikeStr} "
            + "and collect_time >= #{startTimeUs} and ctx_trans_state >=3 order by collect_time asc limit 1"})
    Long getFirstCollectTimeAfterTransCommit(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("transIdLikeStr") String transIdLikeStr,
            @Param("startTimeUs") Long startTimeUs);


    /**
     * Same lookup as getFirstCollectTimeAfterTransCommit, keyed by an exact tx_id instead of a
     * trans_id pattern.
     */
    @Select({"select collect_time from ob_hist_trans_stat_v2 "
            + "where ob_cluster_id = #{obClusterId} and cluster_name = #{clusterName} and "
            + "ob_tenant_id = #{obTenantId} "
            + " and tx_id = #{txId} "
            + "and collect_time >= #{startTimeUs} and ctx_trans_state >=3 order by collect_time asc limit 1"})
    Long getFirstCollectTimeAfterTransCommitByTxId(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("txId") Long txId,
            @Param("startTimeUs") Long startTimeUs);

    /**
     * The greater-than sign is escaped as &gt; because the script body is parsed as XML. Each
     * cluster is matched on both id and name.
     */
    @Select({"<script>"
            + "select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
            + "trans_id as trans_id_string, "
            + "tx_id, session_id, "
            + "log_size_byte as wrote_log_size_byte, participants, sql_number, "
            + "current_participant, trans_type, ctx_create_time, ctx_trans_state, ls_id from ob_hist_trans_stat_v2 "
            + "where collect_time &gt; #{collectTime} and "
            + "<foreach collection='clusters' item='item' open='(' separator='or' close=')'> " +
            " (ob_cluster_id = #{item.obClusterId} and cluster_name = #{item.name}) " +
            "</foreach>" +
            "</script> "})
    List<ObHistTransStatEntity> listLatestTrans(@Param("clusters") List<ObClusterEntity> clusters, @Param("collectTime") Long collectTime);


    /**
     * Returns every row of the tenant in the inclusive range; unlike the other full-row queries
     * here it selects tx_id but not ls_id.
     */
    @Select({"select collect_time, ob_cluster_id, cluster_name, ob_tenant_id, ob_server_id, "
            + "trans_id as trans_id_string, "
            + "tx_id, session_id, "
            + "log_size_byte as wrote_log_size_byte, participants, sql_number, "
            + "current_participant, trans_type, ctx_create_time, ctx_trans_state from ob_hist_trans_stat_v2 "
            + "where ob_cluster_id = #{obClusterId} and cluster_name = #{clusterName} and ob_tenant_id = #{obTenantId} "
            + "and collect_time >= #{startTimeUs} and collect_time <= #{endTimeUs}"})
    List<ObHistTransStatEntity> listTransByCollectTimeBetween(@Param("obClusterId") Long obClusterId,
            @Param("clusterName") String clusterName,
            @Param("obTenantId") Long obTenantId,
            @Param("startTimeUs") Long startTimeUs,
            @Param("endTimeUs") Long endTimeUs
    );
}

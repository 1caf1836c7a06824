/*
 * Declares the storage operations for historical transaction statistics records: adding one,
 * deleting, and reading them back, each read scoped by cluster id, cluster name and usually
 * tenant. Reads are selected by collection time, by a window, or by a transaction identifier. One
 * group of methods returns counts or aggregated rows instead of raw entities.
 */
package com.veldevel.ocp.perf.transaction.access;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.entity.AggregatedTransStatEntity;
import com.veldevel.ocp.perf.transaction.entity.ObHistTransStatEntity;
import com.veldevel.ocp.perf.transaction.model.ServerCollectionProgress;

import java.util.List;

public interface ObHistTransRawStatAccess {

    /**
     * Takes no filter argument, so nothing at the call site narrows which records are removed.
     */
    void delete();

    void addTransaction(ObHistTransStatEntity obHistTransStatEntity);

    List<ServerCollectionProgress> listServerMaxCollectionTs(Long obClusterId, String clusterName, Long obTenantId,
            Long collectTime);

    /**
     * maxCollectTimeOfServers has the element type returned by listServerMaxCollectionTs, so that
     * call's result can be passed in directly.
     */
    List<ObHistTransStatEntity> listLatestTransByServerProgress(Long obClusterId, String clusterName,
            Long obTenantId, List<ServerCollectionProgress> maxCollectTimeOfServers);

    List<ObHistTransStatEntity> listTransByCollectTime(Long obClusterId, String clusterName, Long obTenantId,
            Long collectTime);

    /**
     * Takes no tenant, so the count is scoped only by cluster and the collect-time range.
     */
    Integer queryTransStatCount(Long obClusterId, String clusterName, Long collectStartTime, Long collectEndTime);

    /**
     * Applies minimum duration and log size thresholds on top of the time range, and caps the
     * result at queryTransStatLimit rows.
     */
    List<AggregatedTransStatEntity> queryAggregatedTransStats(Long obClusterId, String clusterName,
            Long collectStartTime, Long collectEndTime, Long transMinDurationSeconds, Double transMinLogSizeMB,
            Long queryTransStatLimit);

    /**
     * From here, each lookup comes as a pair: one matches a string pattern in transIdLikeStr, the
     * other a numeric txId.
     */
    List<ObHistTransStatEntity> listLatestTransByTransIdLike(Long obClusterId, String clusterName,
            Long obTenantId, String transIdLikeStr, Long startTimeUs);

    List<ObHistTransStatEntity> listLatestTransByTxId(Long obClusterId, String clusterName, Long obTenantId, Long txId,
            Long startTimeUs);

    List<ObHistTransStatEntity> listTransByTransIdLike(Long obClusterId, String clusterName, Long obTenantId,
            String transIdLikeStr, Long startTimeUs, Long endTimeUs);

    List<ObHistTransStatEntity> listTransByTxId(Long obClusterId, String clusterName, Long obTenantId, Long txId,
            Long startTimeUs, Long endTimeUs);

    Long getFirstCollectTimeAfterTransCommit(Long obClusterId, String clusterName, Long obTenantId,
            String transIdLikeStr, Long startTimeUs);

    Long getFirstCollectTimeAfterTransCommitByTxId(Long obClusterId, String clusterName, Long obTenantId, Long txId,
            Long startTimeUs);

    /**
     * The only read that takes several clusters at once instead of one cluster id and name.
     */
    List<ObHistTransStatEntity> listLatestTrans(List<ObClusterEntity> clusters, Long collectTime);

    /**
     * A range version of listTransByCollectTime, with the same scope.
     */
    List<ObHistTransStatEntity> listTransByCollectTimeBetween(Long obClusterId, String clusterName, Long obTenantId,
            Long startTimeUs, Long endTimeUs);

}

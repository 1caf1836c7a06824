/*
 * Declares the store for per-server transaction statistic records. Callers can add and delete
 * records, or read them back filtered by cluster id, server ip and tenant id. Reads can also go by
 * collection time, by a transaction id pattern or numeric tx id, or as aggregates over a
 * collection window. The progress list from listServerMaxCollectionTs has the same type that
 * listLatestTransByServerProgress takes, so the latest records can be fetched in two steps.
 */
package com.veldevel.ocp.perf.data.access.transaction;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.entity.AggregatedTransStatEntity;
import com.veldevel.ocp.perf.transaction.entity.ObHistTransStatEntity;
import com.veldevel.ocp.perf.transaction.model.ServerCollectionProgress;

import java.util.List;

public interface ObHistTransRawStatAccess {

    /**
     * Takes no filter arguments, so the signature does not say which records are removed.
     */
    void delete();

    void addTransaction(ObHistTransStatEntity transStat);

    /**
     * List max collection timestamps of servers by clusterId, ip and tenantId
     */
    List<ServerCollectionProgress> listServerMaxCollectionTs(Long clusterId, String ip, Long tenantId, Long limit);

    List<ObHistTransStatEntity> listLatestTransByServerProgress(
            Long clusterId, String ip, Long tenantId, List<ServerCollectionProgress> serverMaxCollectionProgress);

    List<ObHistTransStatEntity> listTransByCollectTime(
            Long clusterId, String ip, Long tenantId, Long collectionTimestamp);

    Integer queryTransStatCount(Long clusterId, String ip, Long tenantId, Long minutesToMillis);

    /**
     * The lock threshold is a Double in seconds, while the collection bounds and limit are Long
     * values.
     */
    List<AggregatedTransStatEntity> queryAggregatedTransStats(Long clusterId, String ip, Long tenantId,
            Long collectTimeFrom, Long collectTimeTo, Double lockThresholdInSeconds, Long limit);

    List<ObHistTransStatEntity> listLatestTransByTransIdLike(
            Long clusterId, String ip, Long tenantId, String transIdPattern, Long limit);

    List<ObHistTransStatEntity> listLatestTransByTxId(
            Long clusterId, String ip, Long tenantId, Long txId, Long limit);

    List<ObHistTransStatEntity> listTransByTransIdLike(Long clusterId, String ip, Long tenantId, String transIdPattern,
            Long collectTimeFrom, Long collectTimeTo);

    List<ObHistTransStatEntity> listTransByTxId(Long clusterId, String ip, Long tenantId, Long txId,
            Long collectTimeFrom, Long collectTimeTo);

    /**
     * Keyed by the string transaction id; the next method does the same lookup by numeric tx id
     * and returns one Long timestamp too.
     */
    Long getFirstCollectTimeAfterTransCommit(Long clusterId, String ip, Long tenantId, String transId, Long size);

    Long getFirstCollectTimeAfterTransCommitByTxId(Long clusterId, String ip, Long tenantId, Long txId, Long size);

    /**
     * Spans a list of cluster entities rather than one cluster id, with no ip or tenant filter.
     */
    List<ObHistTransStatEntity> listLatestTrans(List<ObClusterEntity> obClusters, Long limit);

    /**
     * Unlike the other range queries, takes no server ip, and the pattern comes before the tenant
     * id.
     */
    List<ObHistTransStatEntity> listTransByCollectTimeBetween(Long clusterId, String transIdPattern, Long tenantId,
            Long collectTimeFrom, Long collectTimeTo);
}

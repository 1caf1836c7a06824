package com.veldevel.ocp.perf.transaction.access;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.entity.AggregatedTransStatEntity;
import com.veldevel.ocp.perf.transaction.entity.ObHistTransStatEntity;
import com.veldevel.ocp.perf.transaction.model.ServerCollectionProgress;

import java.util.List;

/**
 * The first three parameters keep the types Long, String, Long under names that vary between
 * methods, so bind arguments by position and type.
 */
public interface ObHistTransRawStatAccess {

    void delete();

    void addTransaction(ObHistTransStatEntity obHistTransStatEntity);

    List<ServerCollectionProgress> listServerMaxCollectionTs(Long tenantId, String traceId, Long accountId,
            Long seconds);

    /**
     * maxCollectTimeOfServers has the element type returned by listServerMaxCollectionTs, so that
     * call's result can be passed in directly.
     */
    List<ObHistTransStatEntity> listLatestTransByServerProgress(Long clusterId, String txId,
            Long observerId, List<ServerCollectionProgress> maxCollectTimeOfServers);

    List<ObHistTransStatEntity> listTransByCollectTime(Long clusterId, String spTraceId, Long collectTime,
            Long observerId);

    Integer queryTransStatCount(Long clusterId, String spanId, Long serverId, Long minCollectTime);

    List<AggregatedTransStatEntity> queryAggregatedTransStats(Long clusterId, String transId, Long serverId,
            Long startTime, Long endTime, Double maxDurationSeconds, Long limit);

    List<ObHistTransStatEntity> listLatestTransByTransIdLike(Long clusterId, String txId,
            Long observerId, String like, Long limit);

    /**
     * The String txId and the Long txId1 are separate arguments. The Long one comes fourth.
     */
    List<ObHistTransStatEntity> listLatestTransByTxId(Long clusterId, String txId, Long observerId, Long txId1, Long from);

    List<ObHistTransStatEntity> listTransByTransIdLike(Long clusterId, String txId, Long observerId, String transIdLike,
            Long from, Long until);

    /**
     * clusterId1 is a sixth argument, apart from the leading clusterId.
     */
    List<ObHistTransStatEntity> listTransByTxId(Long clusterId, String txId, Long observerId, Long from,
            Long until, Long clusterId1);

    Long getFirstCollectTimeAfterTransCommit(Long clusterId, String txId, Long observerId, String transId,
            Long transId1);

    Long getFirstCollectTimeAfterTransCommitByTxId(Long tenantId, String transId, Long observerId, Long txId,
            Long commitTime);

    List<ObHistTransStatEntity> listLatestTrans(List<ObClusterEntity> clusters, Long clusterId);

    List<ObHistTransStatEntity> listTransByCollectTimeBetween(Long tenantId, String transId, Long observerId,
            Long startTime, Long endTime);

}

/*
 * Provides a bean for the transaction history access contract that stores nothing and finds
 * nothing. Both write methods return at once, and every query answers null rather than an empty
 * list or a zero. Spring creates it only when the ocp.env property equals oas, ignoring case. In
 * that environment each read gives null, which callers must check before iterating or unboxing.
 */
package com.veldevel.ocp.perf.platform.internal.access.transaction;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.data.access.transaction.ObHistTransRawStatAccess;
import com.veldevel.ocp.perf.transaction.entity.AggregatedTransStatEntity;
import com.veldevel.ocp.perf.transaction.entity.ObHistTransStatEntity;
import com.veldevel.ocp.perf.transaction.model.ServerCollectionProgress;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * The property value is substituted into a string literal and compared case-insensitively, so oas,
 * OAS and Oas all register this bean; any other value leaves the interface to a different
 * implementation, if one exists.
 */
@Service
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
public class ObHistTransRawStatApiAccessImpl implements ObHistTransRawStatAccess {

    /**
     * The body is empty, so a delete request removes nothing and raises no error.
     */
    @Override
    public void delete() {
    }

    /**
     * The entity is discarded, so none of the list queries below can ever return it.
     */
    @Override
    public void addTransaction(ObHistTransStatEntity entity) {
    }

    @Override
    public List<ServerCollectionProgress> listServerMaxCollectionTs(
            Long obClusterId, String clusterName, Long obTenantId, Long collectTime) {
        // Null rather than an empty list, so iterating the result without a check throws
        // NullPointerException.
        return null;
    }

    @Override
    public List<ObHistTransStatEntity> listLatestTransByServerProgress(
            Long obClusterId,
            String clusterName,
            Long obTenantId,
            List<ServerCollectionProgress> serverCollections) {
        return null;
    }

    @Override
    public List<ObHistTransStatEntity> listTransByCollectTime(
            Long obClusterId, String clusterName, Long obTenantId, Long collectTime) {
        return null;
    }

    @Override
    public Integer queryTransStatCount(Long obClusterId, String clusterName, Long collectStartTime, Long collectEndTime) {
        // The count is a boxed Integer left null, so unboxing it into an int throws
        // NullPointerException instead of giving zero.
        return null;
    }

    /**
     * The duration, log size and limit filters are all ignored; no rows come back whatever their
     * values are.
     */
    @Override
    public List<AggregatedTransStatEntity> queryAggregatedTransStats(
            Long obClusterId,
            String clusterName,
            Long collectStartTime,
            Long collectEndTime,
            Long transMinDurationSeconds,
            Double transMinLogSizeMB,
            Long queryTransStatLimit) {
        return null;
    }

    @Override
    public List<ObHistTransStatEntity> listLatestTransByTransIdLike(
            Long obClusterId, String clusterName, Long obTenantId, String transIdLikeStr, Long startTimeUs) {
        return null;
    }

    @Override
    public List<ObHistTransStatEntity> listLatestTransByTxId(
            Long obClusterId, String clusterName, Long obTenantId, Long txId, Long startTimeUs) {
        return null;
    }

    @Override
    public List<ObHistTransStatEntity> listTransByTransIdLike(
            Long obClusterId,
            String clusterName,
            Long obTenantId,
            String transIdLikeStr,
            Long startTimeUs,
            Long endTimeUs) {
        return null;
    }

    @Override
    public List<ObHistTransStatEntity> listTransByTxId(
            Long obClusterId,
            String clusterName,
            Long obTenantId,
            Long txId,
            Long startTimeUs,
            Long endTimeUs) {
        return null;
    }

    @Override
    public Long getFirstCollectTimeAfterTransCommit(
            Long obClusterId, String clusterName, Long obTenantId, String transIdLikeStr, Long startTimeUs) {
        // No first collection time is known for any transaction, and auto-unboxing this null Long
        // for arithmetic fails.
        return null;
    }

    @Override
    public Long getFirstCollectTimeAfterTransCommitByTxId(
            Long obClusterId, String clusterName, Long obTenantId, Long txId, Long startTimeUs) {
        return null;
    }

    /**
     * Neither the cluster list nor the time is read, so an empty or null list gives the same null
     * result.
     */
    @Override
    public List<ObHistTransStatEntity> listLatestTrans(List<ObClusterEntity> clusterEntities, Long collectTimeUs) {
        return null;
    }

    @Override
    public List<ObHistTransStatEntity> listTransByCollectTimeBetween(
            Long obClusterId, String clusterName, Long obTenantId, Long startTimeUs, Long endTimeUs) {
        return null;
    }

}

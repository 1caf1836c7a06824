/*
 * Computes per-cluster counts of long and pending transactions. getClusterTransStat fetches, in
 * one mapper call, the rows collected since a cutoff set by latestCollectWindowSeconds. It then
 * splits them by cluster, keeps each server's newest round and passes those rows to count once per
 * TransState. The window is the only configurable state, and nothing is cached between calls.
 */
package com.veldevel.ocp.perf.transaction.internal;

import com.veldevel.ocp.common.time.TimeUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagService;
import com.veldevel.ocp.perf.transaction.entity.ObHistTransStatEntity;
import com.veldevel.ocp.perf.transaction.model.ClusterTransStat;
import com.veldevel.ocp.perf.transaction.model.TransState;
import com.veldevel.ocp.perf.transaction.model.Transaction;
import com.veldevel.ocp.perf.transaction.model.TransactionBase;
import com.veldevel.ocp.perf.transaction.monitordb.dao.ObHistTransRawStatMapper;
import com.veldevel.ocp.perf.transaction.request.BatchCloseTransactionRequest;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Transaction diagnosis over the collected transaction stats (monitordb ob_hist_trans_stat_v2).
 */
@Slf4j
@Service
public class ObTransactionDiagServiceImpl implements ObTransactionDiagService {

    @Autowired
    private ObHistTransRawStatMapper transRawStatMapper;

    /**
     * How far back the latest collection round of a server may lie.
     */
    @Value("${ocp.perf.transaction.latest-collect-window-seconds:600}")
    private long latestCollectWindowSeconds = 600;

    @Override
    public List<TransactionBase> listTransactions(Long clusterId, Long tenantId, Long serverId,
            Double maxDurationSeconds, Long limit, OffsetDateTime from, OffsetDateTime until) {
        throw new NotImplementedException("listTransactions");
    }

    @Override
    public void batchCloseTransaction(Long clusterId, Long tenantId, BatchCloseTransactionRequest request) {
        throw new NotImplementedException("batchCloseTransaction");
    }

    @Override
    public Transaction getTransaction(Long clusterId, Long tenantId, String transId, OffsetDateTime collectTime) {
        throw new NotImplementedException("getTransaction");
    }

    /**
     * Counts, per cluster, the distinct long (state 2) and pending (state 3 and above) transactions
     * of each server's latest collection round within the window. Every given cluster gets a row.
     */
    @Override
    public List<ClusterTransStat> getClusterTransStat(List<ObClusterEntity> clusters) {
        // Returns before any query, so a null or empty list never reaches the mapper.
        if (clusters == null || clusters.isEmpty()) {
            return Collections.emptyList();
        }
        // With the default 600, a call at 12:10:00 uses 12:00:00 as the cutoff, converted by
        // TimeUtils.toUs.
        long since = TimeUtils.toUs(OffsetDateTime.now().minus(Duration.ofSeconds(latestCollectWindowSeconds)));
        // Rows for all clusters arrive together and are split in memory below.
        List<ObHistTransStatEntity> rows = transRawStatMapper.listLatestTrans(clusters, since);
        List<ClusterTransStat> stats = new ArrayList<>();
        for (ObClusterEntity cluster : clusters) {
            // A row joins a cluster only if both obClusterId and name match, with the name
            // compared ignoring case. A cluster with a null name throws NullPointerException as
            // soon as a row's obClusterId matches it.
            List<ObHistTransStatEntity> clusterRows = rows.stream()
                    .filter(r -> Objects.equals(r.getObClusterId(), cluster.getObClusterId())
                            && cluster.getName().equalsIgnoreCase(r.getClusterName()))
                    .collect(Collectors.toList());
            // Math::max as the merge keeps each server's newest collect time. For example, server
            // 7 with rows at 100 and 160 maps to 160. A null collect time makes toMap throw
            // NullPointerException, and no rows gives an empty map and zero counts.
            Map<Long, Long> latestByServer = clusterRows.stream().collect(Collectors.toMap(
                    ObHistTransStatEntity::getObServerId, ObHistTransStatEntity::getCollectTime, Math::max));
            // Keeps every row from a server's newest round, so all transactions of that round
            // survive. Long.equals compares values, not references.
            List<ObHistTransStatEntity> latest = clusterRows.stream()
                    .filter(r -> r.getCollectTime().equals(latestByServer.get(r.getObServerId())))
                    .collect(Collectors.toList());
            stats.add(ClusterTransStat.builder()
                    .obClusterId(cluster.getObClusterId())
                    .clusterName(cluster.getName())
                    .longTransactionCount(count(latest, TransState.LONG_TRANSACTION))
                    .pendingTransactionCount(count(latest, TransState.PENDING_TRANSACTION))
                    .build());
        }
        return stats;
    }

    /**
     * Keys on tenant, transaction id string and tx id, so a transaction reported in several rows
     * counts once. Rows with a null state are skipped before TransState.from is called.
     */
    private static long count(List<ObHistTransStatEntity> rows, TransState state) {
        return rows.stream()
                .filter(r -> r.getCtxTransState() != null && TransState.from(r.getCtxTransState()) == state)
                .map(r -> r.getObTenantId() + "/" + r.getTransIdString() + "/" + r.getTxId())
                .distinct()
                .count();
    }
}

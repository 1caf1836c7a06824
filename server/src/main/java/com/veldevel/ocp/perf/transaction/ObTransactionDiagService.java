/*
 * Declares transaction diagnosis operations scoped by cluster and tenant: listing transactions in
 * a time window, closing several at once, fetching one by id and collection time, and computing
 * per-cluster transaction statistics.
 */
package com.veldevel.ocp.perf.transaction;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.perf.transaction.model.ClusterTransStat;
import com.veldevel.ocp.perf.transaction.model.Transaction;
import com.veldevel.ocp.perf.transaction.model.TransactionBase;
import com.veldevel.ocp.perf.transaction.request.BatchCloseTransactionRequest;

import java.time.OffsetDateTime;
import java.util.List;

public interface ObTransactionDiagService {
    /**
     * Parameters here run cluster then tenant, the reverse of the debug service's
     * tenant-then-cluster order.
     */
    List<TransactionBase> listTransactions(Long clusterId, Long tenantId, Long serverId, Double maxDurationSeconds,
            Long limit, OffsetDateTime from, OffsetDateTime until);

    void batchCloseTransaction(Long clusterId, Long tenantId, BatchCloseTransactionRequest request);

    Transaction getTransaction(Long clusterId, Long tenantId, String transId, OffsetDateTime collectTime);

    List<ClusterTransStat> getClusterTransStat(List<ObClusterEntity> clusters);

}

/*
 * Lists transaction summaries for one tenant and cluster at a single time value.
 */
package com.veldevel.ocp.perf.transaction;

import com.veldevel.ocp.perf.transaction.model.TransactionBase;

import java.util.List;

public interface ObTransactionDiagDebugService {
    List<TransactionBase> listTransactionsByTime(Long tenantId, Long clusterId, Long time);
}

/*
 * Declares the queries that read sampled SQL audit records by transaction hash: per-transaction
 * summaries for a set of hashes, and the individual SQL samples for one hash.
 */
package com.veldevel.ocp.perf.transaction.access;

import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.transaction.entity.SqlAuditSummaryGroupByTransEntity;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditByTransHashEqual;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditSampleByTransHashIn;

import java.util.List;

public interface SqlAuditSampleForTransactionAccess {

    List<SqlAuditSummaryGroupByTransEntity> findByTransHashIn(QuerySqlAuditSampleByTransHashIn request);

    List<SqlAuditSampleEntity> findSqlByTransHashEqual(QuerySqlAuditByTransHashEqual query);

}

/*
 * Declares two transaction-keyed lookups of sampled SQL audit data: per-transaction summaries for
 * a set of transaction hashes, and individual SQL samples for one hash, each taking a query
 * parameter object.
 */
package com.veldevel.ocp.perf.transaction.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.transaction.entity.SqlAuditSummaryGroupByTransEntity;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditByTransHashEqual;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditSampleByTransHashIn;

import java.util.List;

public interface SqlAuditSampleForTransactionDao {

    List<SqlAuditSummaryGroupByTransEntity> findByTransHashIn(QuerySqlAuditSampleByTransHashIn query);

    List<SqlAuditSampleEntity> findSqlByTransHashEqual(QuerySqlAuditByTransHashEqual query);
}

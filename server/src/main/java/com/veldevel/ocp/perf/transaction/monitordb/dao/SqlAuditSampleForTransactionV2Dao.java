/*
 * Declares the same two lookups, with identical parameter and result types, as
 * SqlAuditSampleForTransactionDao: grouped summaries for several transaction hashes and SQL
 * samples for a single hash.
 */
package com.veldevel.ocp.perf.transaction.monitordb.dao;

import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.transaction.entity.SqlAuditSummaryGroupByTransEntity;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditByTransHashEqual;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditSampleByTransHashIn;

import java.util.List;

public interface SqlAuditSampleForTransactionV2Dao {

    List<SqlAuditSummaryGroupByTransEntity> findByTransHashIn(QuerySqlAuditSampleByTransHashIn query);

    List<SqlAuditSampleEntity> findSqlByTransHashEqual(QuerySqlAuditByTransHashEqual query);
}

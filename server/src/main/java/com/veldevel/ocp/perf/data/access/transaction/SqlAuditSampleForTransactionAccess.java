/*
 * Declares two reads of sampled SQL audit data. The first groups results by transaction for a set
 * of hashes; the second returns the SQL samples matching one hash.
 */
package com.veldevel.ocp.perf.data.access.transaction;

import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.transaction.entity.SqlAuditSummaryGroupByTransEntity;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditByTransHashEqual;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditSampleByTransHashIn;

import java.util.List;

/**
 * for transaction analysis
 */
public interface SqlAuditSampleForTransactionAccess {

    List<SqlAuditSummaryGroupByTransEntity> findByTransHashIn(QuerySqlAuditSampleByTransHashIn queryParam);

    List<SqlAuditSampleEntity> findSqlByTransHashEqual(QuerySqlAuditByTransHashEqual queryParam);
}

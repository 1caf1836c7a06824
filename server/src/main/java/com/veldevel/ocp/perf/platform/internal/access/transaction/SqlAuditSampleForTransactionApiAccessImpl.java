/*
 * Supplies, only when ocp.env is oas in any letter case, a transaction-side SQL audit access. Its
 * two lookups ignore their query parameters and return null. Callers grouping audits by
 * transaction hash, or listing sampled SQL for one hash, therefore get no collection to iterate.
 */
package com.veldevel.ocp.perf.platform.internal.access.transaction;

import com.veldevel.ocp.perf.data.access.transaction.SqlAuditSampleForTransactionAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.transaction.entity.SqlAuditSummaryGroupByTransEntity;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditByTransHashEqual;
import com.veldevel.ocp.perf.transaction.monitordb.dao.param.QuerySqlAuditSampleByTransHashIn;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
public class SqlAuditSampleForTransactionApiAccessImpl implements SqlAuditSampleForTransactionAccess {

    /**
     * Null even when the hash list in the parameter is empty.
     */
    @Override
    public List<SqlAuditSummaryGroupByTransEntity> findByTransHashIn(QuerySqlAuditSampleByTransHashIn querySqlAuditSampleByTransHashIn) {
        return null;
    }

    @Override
    public List<SqlAuditSampleEntity> findSqlByTransHashEqual(QuerySqlAuditByTransHashEqual querySqlAuditByTransHashEqual) {
        return null;
    }

}

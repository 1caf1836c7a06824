/*
 * Reads SQL text rows from the monitordb table ob_hist_sqltext through the JdbcTemplate bound to
 * the monitordb. The bean exists only when the ocp.env property is not "oas", compared ignoring
 * case. queryAny sends one parameterised SELECT, maps each row into a SqlTextEntity and hands back
 * at most one of them.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.HighRiskSqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.NewSqlLabelStat;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryHighRiskSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QueryNewSqlParam;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextGroup;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextListBySqlIds;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * SQL texts in the monitordb table ob_hist_sqltext (one row per tenant, database and SQL).
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlTextDbAccessImpl implements SqlTextAccess {

    /**
     * BeanPropertyRowMapper matches columns to SqlTextEntity properties by name, with underscores
     * folded to camel case (ob_cluster_id fills obClusterId), so every selected column needs a
     * property of matching name. The static mapper is reused by every query.
     */
    private static final BeanPropertyRowMapper<SqlTextEntity> MAPPER = new BeanPropertyRowMapper<>(SqlTextEntity.class);

    /**
     * The qualifier picks the bean named monitorJdbcTemplate, so every statement here runs against
     * the monitordb and not against any other JdbcTemplate bean.
     */
    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Override
    public List<SqlTextEntity> queryGroup(QuerySqlTextGroup query) {
        throw new NotImplementedException("queryGroup");
    }

    /**
     * The text of the SQL in the query's database when there is one, else in any database of the tenant.
     */
    @Override
    public SqlTextEntity queryAny(QuerySqlTextAny query) {
        // The row is fixed by cluster ID, cluster name, tenant and sql_id. The sort then prefers a
        // database: "ob_db_id = ?" evaluates to 1 for the requested database and 0 for any other,
        // and DESC puts the 1 rows first. For example, with obDbId 5 and rows for databases 3 and
        // 5, the row for database 5 is chosen. If no row matches, LIMIT 1 still returns a row from
        // another database. A null obDbId is bound as 0, so the comparison is never null.
        List<SqlTextEntity> texts = monitorJdbcTemplate.query("SELECT ob_cluster_id, cluster_name, ob_tenant_id, "
                + "ob_db_id, db_name, user_name, sql_id, statement, sql_text, collect_time FROM ob_hist_sqltext "
                + "WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? AND sql_id = ? "
                + "ORDER BY ob_db_id = ? DESC LIMIT 1", MAPPER, query.obClusterId, query.clusterName, query.obTenantId,
                query.sqlId, query.obDbId == null ? 0L : query.obDbId);
        // No row for this SQL in the tenant gives null, not an exception, so callers must check
        // for null.
        return texts.isEmpty() ? null : texts.get(0);
    }

    @Override
    public List<SqlTextEntity> queryBySqlIds(QuerySqlTextListBySqlIds query) {
        throw new NotImplementedException("queryBySqlIds");
    }

    @Override
    public void batchReplaceInto(List<SqlTextEntity> entities) {
        throw new NotImplementedException("batchReplaceInto");
    }

    @Override
    public List<SqlTextEntity> listUnparsedSqlByTenant(Long clusterId, String tenantName, Long startTimeUs,
            Long endTimeUs, Integer existOceanBaseOffset, Integer newOceanBaseOffset) {
        throw new NotImplementedException("listUnparsedSqlByTenant");
    }

    @Override
    public List<HighRiskSqlDiagnosisEntity> listHighRiskSql(QueryHighRiskSqlParam query) {
        throw new NotImplementedException("listHighRiskSql");
    }

    @Override
    public List<SqlAuditRawStatEntity> listNewSqlStat(QueryNewSqlParam query) {
        throw new NotImplementedException("listNewSqlStat");
    }

    @Override
    public List<NewSqlLabelStat> getNewSql(Long clusterId, String tenantName, Long startTimeUs, Long endTimeUs,
            Long tenantId, Long runningMinutes, Long minExecutionCount, Long sqlIdCount, Long totalExecutionCount,
            Map<Long, String> labelMap) {
        throw new NotImplementedException("getNewSql");
    }
}

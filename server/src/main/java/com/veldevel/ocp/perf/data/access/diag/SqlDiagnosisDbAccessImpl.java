/*
 * Stores SQL diagnoses in the monitor database and lists them back with optional filters, through
 * the monitor JdbcTemplate; the bean exists only when ocp.env is not 'oas'. saveList and
 * batchReplaceInto write the same way, with REPLACE INTO. listDiagnosis returns entity rows newest
 * first with optional paging, and listDatabases applies the same filters to return distinct
 * database names. removeAll empties the table.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.diag.param.DiagnosisQueryParam;
import com.veldevel.ocp.perf.sql.entity.SeriesCount;
import com.veldevel.ocp.perf.sql.entity.TenantAnomalySqlStatEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * SQL diagnoses in the monitordb table ocp_perf_sql_diagnosis. A SQL has at most one diagnosis of
 * a type per diagnosis window; saving it again replaces the stored one.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlDiagnosisDbAccessImpl implements SqlDiagnosisAccess {

    private static final String TABLE = "ocp_perf_sql_diagnosis";

    /**
     * Twenty-four columns in the order batchReplaceInto fills them; the placeholder count there is
     * hard-coded to 24, so both must change together. The id column is not written.
     */
    private static final String COLUMNS = "ob_cluster_id, cluster_name, ob_tenant_id, tenant_name, ob_server_id, "
            + "ob_db_id, db_name, user_name, sql_id, sql_text_short, diag_type, diag_param, executions, cpu_time, "
            + "elapsed_time, get_plan_time, db_time, first_execute_time, last_execute_time, plan_id, first_load_time, "
            + "inner_sql_count, begin_interval_time, end_interval_time";

    /**
     * Aliases such as executions AS execs rename columns to entity property names for the bean
     * mapper, and the trailing space lets callers append WHERE directly.
     */
    private static final String SELECT = "SELECT ob_cluster_id, cluster_name, ob_tenant_id, tenant_name, ob_server_id, "
            + "ob_db_id, db_name, user_name, sql_id, sql_text_short, diag_type, diag_param, executions AS execs, "
            + "cpu_time AS cpu_time_us, elapsed_time AS elapsed_time_us, get_plan_time AS get_plan_time_us, "
            + "db_time AS db_time_us, first_execute_time, last_execute_time, plan_id, first_load_time, "
            + "inner_sql_count, begin_interval_time, end_interval_time FROM " + TABLE + " ";

    private static final BeanPropertyRowMapper<SqlDiagnosisEntity> MAPPER =
            new BeanPropertyRowMapper<>(SqlDiagnosisEntity.class);

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Override
    public void saveList(List<SqlDiagnosisEntity> entityList) {
        // Saving a list runs the same REPLACE batch as batchReplaceInto.
        batchReplaceInto(entityList);
    }

    @Override
    public void batchReplaceInto(List<SqlDiagnosisEntity> entityList) {
        // A null or empty list returns without a database call.
        if (entityList == null || entityList.isEmpty()) {
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        for (SqlDiagnosisEntity e : entityList) {
            // Values go in COLUMNS order and are written as given, so a null field is stored as
            // NULL.
            rows.add(new Object[] {e.getObClusterId(), e.getClusterName(), e.getObTenantId(), e.getTenantName(),
                    e.getObServerId(), e.getObDbId(), e.getDbName(), e.getUserName(), e.getSqlId(),
                    e.getSqlTextShort(), e.getDiagType(), e.getDiagParam(), e.getExecs(), e.getCpuTimeUs(),
                    e.getElapsedTimeUs(), e.getGetPlanTimeUs(), e.getDbTimeUs(), e.getFirstExecuteTime(),
                    e.getLastExecuteTime(), e.getPlanId(), e.getFirstLoadTime(), e.getInnerSqlCount(),
                    e.getBeginIntervalTime(), e.getEndIntervalTime()});
        }
        // REPLACE INTO removes any stored row that collides with a new one on a primary or unique
        // key, which is how saving a diagnosis again replaces the old one.
        monitorJdbcTemplate.batchUpdate("REPLACE INTO " + TABLE + "(" + COLUMNS + ") VALUES ("
                + String.join(",", Collections.nCopies(24, "?")) + ")", rows);
    }

    /**
     * Diagnoses of a tenant whose window overlaps [startTime, endTime) (microseconds), newest first,
     * with the optional server, database, SQL and type filters.
     */
    @Override
    public List<SqlDiagnosisEntity> listDiagnosis(DiagnosisQueryParam q) {
        // List.of throws NullPointerException if cluster id, cluster name or tenant id is null, so
        // those three are required. Later arguments are appended in the same order as the
        // placeholders they fill.
        List<Object> args = new ArrayList<>(List.of(q.getObClusterId(), q.getClusterName(), q.getObTenantId()));
        StringBuilder sql = new StringBuilder(SELECT)
                .append("WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ?");
        // The two time conditions select windows that overlap the requested range. With query
        // start 200, a diagnosis covering [100, 200) is left out because its end is not after 200,
        // while [150, 250) is kept.
        if (q.getStartTime() != null) {
            sql.append(" AND end_interval_time > ?");
            args.add(q.getStartTime());
        }
        if (q.getEndTime() != null) {
            sql.append(" AND begin_interval_time < ?");
            args.add(q.getEndTime());
        }
        if (q.getObServerId() != null) {
            sql.append(" AND ob_server_id = ?");
            args.add(q.getObServerId());
        }
        if (q.getObDbId() != null) {
            sql.append(" AND ob_db_id = ?");
            args.add(q.getObDbId());
        }
        if (q.getDbName() != null) {
            sql.append(" AND db_name = ?");
            args.add(q.getDbName());
        }
        if (q.getSqlId() != null) {
            sql.append(" AND sql_id = ?");
            args.add(q.getSqlId());
        }
        if (q.getDiagType() != null) {
            sql.append(" AND diag_type = ?");
            args.add(q.getDiagType());
        }
        // id DESC breaks ties between diagnoses that share a begin time.
        sql.append(" ORDER BY begin_interval_time DESC, id DESC");
        // Paging applies only when a page size is given. LIMIT binds before OFFSET and a null
        // offset means 0, so page size 20 with no offset returns the first 20 rows. Without a page
        // size every match is returned.
        if (q.getPageSize() != null) {
            sql.append(" LIMIT ? OFFSET ?");
            args.add(q.getPageSize());
            args.add(q.getOffset() == null ? 0L : q.getOffset());
        }
        return monitorJdbcTemplate.query(sql.toString(), MAPPER, args.toArray());
    }

    @Override
    public List<String> listDatabases(DiagnosisQueryParam q) {
        // Uses the same required values and filters as listDiagnosis, plus db_name IS NOT NULL so
        // only named databases are listed.
        List<Object> args = new ArrayList<>(List.of(q.getObClusterId(), q.getClusterName(), q.getObTenantId()));
        StringBuilder sql = new StringBuilder("SELECT db_name FROM " + TABLE
                + " WHERE ob_cluster_id = ? AND cluster_name = ? AND ob_tenant_id = ? AND db_name IS NOT NULL");
        if (q.getStartTime() != null) {
            sql.append(" AND end_interval_time > ?");
            args.add(q.getStartTime());
        }
        if (q.getEndTime() != null) {
            sql.append(" AND begin_interval_time < ?");
            args.add(q.getEndTime());
        }
        if (q.getObServerId() != null) {
            sql.append(" AND ob_server_id = ?");
            args.add(q.getObServerId());
        }
        if (q.getObDbId() != null) {
            sql.append(" AND ob_db_id = ?");
            args.add(q.getObDbId());
        }
        if (q.getDbName() != null) {
            sql.append(" AND db_name = ?");
            args.add(q.getDbName());
        }
        if (q.getSqlId() != null) {
            sql.append(" AND sql_id = ?");
            args.add(q.getSqlId());
        }
        if (q.getDiagType() != null) {
            sql.append(" AND diag_type = ?");
            args.add(q.getDiagType());
        }
        // Grouping by db_name yields each name once, ordered by its most recent diagnosis begin
        // time with the largest id as tie-breaker; there is no paging.
        sql.append(" GROUP BY db_name ORDER BY MAX(begin_interval_time) DESC, MAX(id) DESC");
        return monitorJdbcTemplate.queryForList(sql.toString(), String.class, args.toArray());
    }

    @Override
    public List<SqlDiagnosisEntity> listDiagnosisAggregation(DiagnosisQueryParam diagnosisQueryParam) {
        throw new NotImplementedException("listDiagnosisAggregation");
    }

    @Override
    public List<TenantAnomalySqlStatEntity> countGroupByTenant(Long startTimeUs, Long endTimeUs, Long obClusterId,
            String anomalyType) {
        throw new NotImplementedException("countGroupByTenant");
    }

    @Override
    public List<TenantAnomalySqlStatEntity> countUserSqlGroupByTenant(Long obClusterId, Long startTimeUs,
            Long endTimeUs, String anomalyType) {
        throw new NotImplementedException("countUserSqlGroupByTenant");
    }

    @Override
    public Long foundRowsOrElse(Long orElse) {
        throw new NotImplementedException("foundRowsOrElse");
    }

    @Override
    public void removeAll() {
        // Deletes every diagnosis, with no filter.
        monitorJdbcTemplate.update("DELETE FROM " + TABLE);
    }

    @Override
    public List<SeriesCount> querySqlDiagnosisTendency(Long tenantId, Long startTimeUs, Long endTimeUs,
            String anomalyType) {
        throw new NotImplementedException("querySqlDiagnosisTendency");
    }
}

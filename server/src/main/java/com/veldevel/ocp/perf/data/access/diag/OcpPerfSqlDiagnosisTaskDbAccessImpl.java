/*
 * Keeps diagnosis task rounds in the monitor database through the monitor JdbcTemplate, and the
 * bean is only created when the ocp.env property is not 'oas', case ignored. A round is inserted
 * with save, which writes back its generated id. compareAndSetStatus later moves it to a new
 * status only if its status is still the expected one. The two lookups find a task type's latest
 * round by end_interval_time, the locking one for use inside a transaction.
 */
package com.veldevel.ocp.perf.data.access.diag;

import com.veldevel.ocp.perf.sql.diag.entity.OcpPerfSqlDiagnosisTaskEntity;
import com.veldevel.ocp.perf.sql.diag.enums.ObPerfTaskStatus;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Service;

/**
 * Diagnosis rounds in the monitordb table ocp_perf_sql_diagnosis_task.
 */
@ConditionalOnExpression("!'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class OcpPerfSqlDiagnosisTaskDbAccessImpl implements OcpPerfSqlDiagnosisTaskAccess {

    private static final String SELECT = "SELECT id, task_type, begin_interval_time, end_interval_time, status, "
            + "create_time, update_time FROM ocp_perf_sql_diagnosis_task ";

    /**
     * Maps a row to an entity. The status text must name an enum constant or valueOf throws, and
     * both timestamp columns must be non-NULL because atOffset is called on them directly. The
     * stored wall-clock times are read as UTC.
     */
    private static final RowMapper<OcpPerfSqlDiagnosisTaskEntity> MAPPER = (rs, i) -> OcpPerfSqlDiagnosisTaskEntity
            .builder()
            .id(rs.getLong("id"))
            .taskType(rs.getString("task_type"))
            .beginIntervalTime(rs.getLong("begin_interval_time"))
            .endIntervalTime(rs.getLong("end_interval_time"))
            .status(ObPerfTaskStatus.valueOf(rs.getString("status")))
            .createTime(rs.getObject("create_time", java.time.LocalDateTime.class).atOffset(java.time.ZoneOffset.UTC))
            .updateTime(rs.getObject("update_time", java.time.LocalDateTime.class).atOffset(java.time.ZoneOffset.UTC))
            .build();

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    /**
     * Inserts the round and sets its generated id.
     */
    @Override
    public void save(OcpPerfSqlDiagnosisTaskEntity task) {
        // create_time and update_time are not written here, and the id comes back through the key
        // holder because the column list omits it.
        GeneratedKeyHolder keys = new GeneratedKeyHolder();
        monitorJdbcTemplate.update(con -> {
            PreparedStatement ps = con.prepareStatement("INSERT INTO ocp_perf_sql_diagnosis_task(task_type, "
                    + "begin_interval_time, end_interval_time, status) VALUES (?, ?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, task.getTaskType());
            ps.setLong(2, task.getBeginIntervalTime());
            ps.setLong(3, task.getEndIntervalTime());
            ps.setString(4, task.getStatus().name());
            return ps;
        }, keys);
        // With no generated key returned, the entity keeps its previous id.
        if (keys.getKey() != null) {
            task.setId(keys.getKey().longValue());
        }
    }

    @Override
    public int compareAndSetStatus(OcpPerfSqlDiagnosisTaskEntity entity, ObPerfTaskStatus fromStatus) {
        // Returns the rows changed: 1 when the round still had fromStatus, 0 when its status had
        // already moved on or the id is unknown, so callers can tell whether their transition took
        // effect.
        return monitorJdbcTemplate.update("UPDATE ocp_perf_sql_diagnosis_task SET status = ? WHERE id = ? AND status = ?",
                entity.getStatus().name(), entity.getId(), fromStatus.name());
    }

    @Override
    public Long getLastExecuteTime(String taskType) {
        List<Long> times = monitorJdbcTemplate.queryForList("SELECT MAX(end_interval_time) FROM "
                + "ocp_perf_sql_diagnosis_task WHERE task_type = ?", Long.class, taskType);
        // MAX over no matching rows still yields one row holding NULL, so a task type with no
        // rounds returns null through get(0), not through the isEmpty branch.
        return times.isEmpty() ? null : times.get(0);
    }

    /**
     * The task type's latest round, locked until the caller's transaction ends; null for none.
     */
    @Override
    public OcpPerfSqlDiagnosisTaskEntity getLastExecutionForUpdate(String taskType) {
        // id DESC breaks ties between rounds sharing the latest end time, so the highest id wins.
        List<OcpPerfSqlDiagnosisTaskEntity> rows = monitorJdbcTemplate.query(SELECT
                + "WHERE task_type = ? ORDER BY end_interval_time DESC, id DESC LIMIT 1 FOR UPDATE", MAPPER, taskType);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void removeAll() {
        monitorJdbcTemplate.update("DELETE FROM ocp_perf_sql_diagnosis_task");
    }
}

package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * SQL texts collected into the monitordb (ob_hist_sqltext).
 */
@Service
public class SqlTextService {

    private static final int SHORT_TEXT_LENGTH = 1024;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Autowired
    private SqlStatContextService contextService;

    /**
     * Any recorded text of the stat row's SQL: the one of its database when there is one, else the
     * one of any database of the tenant. Null when none was collected.
     */
    public SqlInfo getAny(SqlAuditRawStatEntity entity) {
        if (entity == null) {
            return null;
        }
        List<SqlInfo> infos = monitorJdbcTemplate.query(
                "SELECT ob_db_id, sql_id, db_name, user_name, sql_text FROM ob_hist_sqltext WHERE ob_cluster_id = ? "
                        + "AND cluster_name = ? AND ob_tenant_id = ? AND sql_id = ? ORDER BY ob_db_id = ? DESC LIMIT 1",
                (rs, i) -> SqlInfo.builder()
                        .sqlId(rs.getString("sql_id"))
                        .dbName(rs.getString("db_name"))
                        .userName(rs.getString("user_name"))
                        .sqlText(rs.getString("sql_text"))
                        .build(),
                entity.getObClusterId(), entity.getClusterName(), entity.getObTenantId(), entity.getSqlId(),
                entity.getObDbId() == null ? 0L : entity.getObDbId());
        if (infos.isEmpty()) {
            return null;
        }
        SqlInfo info = infos.get(0);
        if (info.sqlText != null) {
            info.sqlTextShort = info.sqlText.length() > SHORT_TEXT_LENGTH
                    ? info.sqlText.substring(0, SHORT_TEXT_LENGTH) : info.sqlText;
        }
        var tenant = contextService.getObTenantEntity(entity.getObClusterId(), entity.getClusterName(),
                entity.getObTenantId());
        if (tenant != null) {
            info.tenantId = tenant.getId();
            info.tenantName = tenant.getName();
            info.clusterId = tenant.getClusterId();
        }
        return info;
    }
}

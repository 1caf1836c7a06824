package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.data.access.sql.SqlTextAccess;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlTextAny;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * SQL texts collected from the clusters, read through SqlTextAccess (the monitordb, or the data platform with
 * ocp.env=oas).
 */
@Service
public class SqlTextService {

    private static final int SHORT_TEXT_LENGTH = 1024;

    @Autowired
    private SqlTextAccess sqlTextAccess;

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
        SqlTextEntity text = sqlTextAccess.queryAny(QuerySqlTextAny.builder()
                .obClusterId(entity.getObClusterId())
                .clusterName(entity.getClusterName())
                .obTenantId(entity.getObTenantId())
                .obDbId(entity.getObDbId())
                .sqlId(entity.getSqlId())
                .build());
        if (text == null) {
            return null;
        }
        SqlInfo info = SqlInfo.builder()
                .sqlId(text.getSqlId())
                .dbName(text.getDbName())
                .userName(text.getUserName())
                .sqlText(text.getSqlText())
                .build();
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

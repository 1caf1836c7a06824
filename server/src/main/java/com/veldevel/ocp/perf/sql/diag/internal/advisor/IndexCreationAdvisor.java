/*
 * Proposes index DDL for a SQL. needTuning admits only statements whose text starts with SELECT,
 * UPDATE or DELETE. advise groups the condition columns parsed from the text by table and looks up
 * each table's indexes through SqlDiagnoseContextService. It emits one LOCAL index advice for each
 * table whose existing indexes do not start with its first condition column.
 */
package com.veldevel.ocp.perf.sql.diag.internal.advisor;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.perf.sql.SqlStatDataContext;
import com.veldevel.ocp.perf.sql.diag.internal.SqlDiagnoseContextService;
import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;
import com.veldevel.ocp.perf.sql.entity.SqlAuditRawStatEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.tuning.enums.AdviceType;
import com.veldevel.ocp.perf.sql.tuning.model.IndexCreationAdvice;
import com.veldevel.ocp.perf.sql.tuning.model.SqlAdvice;
import com.veldevel.ocp.service.ob.database.model.Column;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Advises a local index on the condition columns of each table a SQL filters on, when no index of the
 * table leads with the first of those columns.
 */
@Slf4j
@Component
public class IndexCreationAdvisor {

    @Autowired
    private SqlDiagnoseContextService diagContextService;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    /**
     * Only statements that filter rows (SELECT, UPDATE, DELETE) with a known text can use an index.
     */
    public boolean needTuning(SqlAuditStatSummary sql, SqlInfo sqlInfo) {
        // Without text there is nothing to parse for condition columns.
        if (sqlInfo == null || StringUtils.isBlank(sqlInfo.sqlText)) {
            return false;
        }
        // Leading whitespace is trimmed and case is ignored, so '  Select ...' passes, while text
        // starting with a comment or WITH does not.
        String head = sqlInfo.sqlText.trim().toLowerCase(Locale.ROOT);
        return head.startsWith("select") || head.startsWith("update") || head.startsWith("delete");
    }

    public List<SqlAdvice> advise(SqlStatDataContext context, SqlInfo sqlInfo) {
        // The tenant's mode decides how the text is parsed.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenantByTenantId(context.getClusterId(),
                context.getTenantId());
        // LinkedHashMap keeps tables and columns in parser order, which fixes the column order of
        // the DDL.
        Map<String, List<String>> conditionColumns = new LinkedHashMap<>();
        for (Column c : SqlDiagnoseUtils.parseConditionColumns(sqlInfo, tenant.getMode())) {
            // Columns the parser could not attach to a table are left out.
            if (c.getTableName() != null && c.getColumnName() != null) {
                conditionColumns.computeIfAbsent(c.getTableName(), k -> new ArrayList<>()).add(c.getColumnName());
            }
        }
        // Only the monitordb ids and the SQL id are set; this is the key the index lookup takes.
        SqlAuditRawStatEntity key = SqlAuditRawStatEntity.builder()
                .obClusterId(context.getObClusterId())
                .clusterName(context.getClusterName())
                .obTenantId(context.getObTenantId())
                .sqlId(sqlInfo.sqlId)
                .build();
        Map<String, List<TableIndex>> tableIndexes = diagContextService.getTableIndexes(key, sqlInfo);
        List<SqlAdvice> advices = new ArrayList<>();
        conditionColumns.forEach((table, columns) -> {
            List<TableIndex> indexes = tableIndexes.getOrDefault(table, new ArrayList<>());
            // Only the leading column of each index is compared, case-insensitively, with the
            // table's first condition column, so an index on (b, a) does not cover columns listed
            // as a, b.
            boolean covered = indexes != null && indexes.stream().anyMatch(idx -> idx.getColumnNames() != null
                    && !idx.getColumnNames().isEmpty()
                    && idx.getColumnNames().get(0).equalsIgnoreCase(columns.get(0)));
            if (covered) {
                return;
            }
            IndexCreationAdvice advice = new IndexCreationAdvice();
            advice.setType(AdviceType.INDEX_CREATION);
            advice.setTableName(table);
            advice.setColumnNames(columns);
            advice.setLocalityType(IndexCreationAdvice.LocalityType.LOCAL);
            // Columns a and b on table t give CREATE INDEX idx_t_a_b ON t(a, b) LOCAL.
            advice.setDdl(String.format("CREATE INDEX idx_%s_%s ON %s(%s) LOCAL", table,
                    String.join("_", columns), table, String.join(", ", columns)));
            advices.add(advice);
        });
        return advices;
    }
}

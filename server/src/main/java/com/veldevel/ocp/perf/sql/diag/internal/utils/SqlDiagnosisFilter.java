package com.veldevel.ocp.perf.sql.diag.internal.utils;

import com.veldevel.ocp.perf.sql.diag.entity.SqlDiagnosisEntity;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.perf.sql.util.SqlStatUtils;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Drops diagnoses of SQL the user can't act on: statements of the system databases and inner
 * tables, and the platform's own monitoring queries.
 */
@Component
public class SqlDiagnosisFilter {

    private static final Set<String> SYSTEM_DATABASES = Set.of("oceanbase", "information_schema", "mysql",
            "sys", "sys_external_tbs", "__recyclebin", "__public", "performance_schema");

    private static final List<String> INNER_TABLE_PREFIXES = List.of("__all_", "__tenant_", "gv$", "v$", "cdb_",
            "dba_", "all_", "__idx_");

    /**
     * @return true when the diagnosis is to be discarded
     */
    public boolean filter(SqlDiagnosisEntity entity, String sqlText) {
        if (entity == null || StringUtils.isBlank(sqlText)) {
            return true;
        }
        if (entity.getDbName() != null && SYSTEM_DATABASES.contains(entity.getDbName().toLowerCase(Locale.ROOT))) {
            return true;
        }
        return containsInnerTable(SqlInfo.builder().sqlText(sqlText).build());
    }

    /**
     * Whether the statement reads or writes an inner (system) table or view.
     */
    public boolean containsInnerTable(SqlInfo sqlInfo) {
        if (sqlInfo == null || sqlInfo.sqlText == null) {
            return false;
        }
        return SqlStatUtils.getTableNameFromSql(sqlInfo.sqlText).stream()
                .map(t -> t.toLowerCase(Locale.ROOT))
                .anyMatch(t -> INNER_TABLE_PREFIXES.stream().anyMatch(t::startsWith));
    }
}

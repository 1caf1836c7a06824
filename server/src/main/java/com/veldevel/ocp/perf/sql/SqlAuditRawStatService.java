package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;

import java.util.List;

/**
 * SQL stats of a tenant, summed per SQL over a window from the raw stat rows.
 */
public interface SqlAuditRawStatService {

    /**
     * The SQLs of the tenant with the largest total elapsed time, at most {@code limit} of them.
     */
    List<SqlAuditStatSummary> topSql(QueryTopSqlParam param);
}

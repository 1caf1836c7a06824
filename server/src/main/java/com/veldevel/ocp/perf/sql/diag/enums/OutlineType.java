/*
 * Classifies an outline: no concurrent number but content present yields INDEX for a single index
 * hint, else PLAN; all other cases yield CONCURRENT_LIMIT, never FLUSH_PLAN_CACHE_BY_SQL.
 */
package com.veldevel.ocp.perf.sql.diag.enums;

import com.veldevel.ocp.obsdk.accessor.database.model.ObOutline;
import com.veldevel.ocp.perf.sql.diag.util.SqlDiagnoseUtils;

public enum OutlineType {
    INDEX, PLAN, CONCURRENT_LIMIT, FLUSH_PLAN_CACHE_BY_SQL;

    public static OutlineType from(ObOutline otn) {
        if (otn.getConcurrentNum() == null && otn.getOutlineContent() != null) {
            return SqlDiagnoseUtils.isSingleIndexHint(otn.getOutlineContent()) ? INDEX : PLAN;
        } else {
            return CONCURRENT_LIMIT;
        }
    }
}

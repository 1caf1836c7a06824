/*
 * Builds one ALTER SYSTEM FLUSH PLAN CACHE statement for a SQL id, limited to its database when
 * one is named, and runs it through the sys operator's JdbcTemplate. Success or failure is
 * reported as a boolean instead of being thrown.
 */
package com.veldevel.ocp.perf.sql.diag.internal;

import com.veldevel.ocp.perf.sql.diag.SqlTuningService;
import com.veldevel.ocp.perf.sql.model.SqlInfo;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Plan-cache operations on the cluster, as its sys user.
 */
@Slf4j
@Service
public class SqlTuningServiceImpl implements SqlTuningService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Override
    public boolean flushPlanCacheBySystem(Long clusterId, String tenantName, SqlInfo sqlInfo) {
        // Without a cluster, tenant name and SQL id no statement is built, so nothing runs.
        if (clusterId == null || StringUtils.isBlank(tenantName) || sqlInfo == null
                || StringUtils.isBlank(sqlInfo.sqlId)) {
            log.info("can't flush plan cache without cluster, tenant and sql id: {}, {}, {}", clusterId, tenantName,
                    sqlInfo);
            return false;
        }
        // The statement takes no bind values; the names are quoted literals, so quotes in them are
        // doubled.
        StringBuilder sql = new StringBuilder("ALTER SYSTEM FLUSH PLAN CACHE sql_id='")
                .append(quote(sqlInfo.sqlId)).append("'");
        // With sqlId A1 and dbName test on tenant t1 the statement is ALTER SYSTEM FLUSH PLAN
        // CACHE sql_id='A1' databases='test' tenant='t1' GLOBAL.
        if (StringUtils.isNotBlank(sqlInfo.dbName)) {
            sql.append(" databases='").append(quote(sqlInfo.dbName)).append("'");
        }
        sql.append(" tenant='").append(quote(tenantName)).append("' GLOBAL");
        try {
            systemObOperatorFactory.createObOperator(clusterId).getJdbcTemplate().execute(sql.toString());
            log.info("flushed plan cache: {}", sql);
            return true;
        } catch (Exception e) {
            log.warn("flush plan cache failed: {}", sql, e);
            return false;
        }
    }

    /**
     * Example: a'b becomes a''b.
     */
    private static String quote(String value) {
        return value.replace("'", "''");
    }
}

/*
 * Spring service for the SQL plan monitor access interface, registered only when ocp.env equals
 * "oas" ignoring case; querySqlPlanMonitorInfo ignores its parameter and returns null.
 */
package com.veldevel.ocp.perf.platform.internal.access.parallel;

import com.veldevel.ocp.perf.data.access.parallel.SqlPlanMonitorAccess;
import com.veldevel.ocp.perf.sql.entity.SqlPlanMonitorEntity;
import com.veldevel.ocp.perf.sql.monitordb.param.QuerySqlPlanMonitorParam;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@Service
public class SqlPlanMonitorApiAccessImpl implements SqlPlanMonitorAccess {

    @Override
    public List<SqlPlanMonitorEntity> querySqlPlanMonitorInfo(QuerySqlPlanMonitorParam param) {
        return null;
    }

}

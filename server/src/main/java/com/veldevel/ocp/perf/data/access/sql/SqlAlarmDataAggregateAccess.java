/*
 * Declares a batch save and a filtered query for SqlAlarmDataAggregateEntity rows; the query
 * narrows by cluster, tenant name, time range, event name and alarm SQL ids.
 */
package com.veldevel.ocp.perf.data.access.sql;

import com.veldevel.ocp.perf.sql.entity.SqlAlarmDataAggregateEntity;

import java.util.List;

public interface SqlAlarmDataAggregateAccess {

    void batchSave(List<SqlAlarmDataAggregateEntity> sqlAlarmDataAggregateEntities);

    List<SqlAlarmDataAggregateEntity> query(Long clusterId, String tenantName, Long startTimeUs,
            Long endTimeUs, String eventName, List<Long> alarmSqlIds);

}

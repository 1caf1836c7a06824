/*
 * Declares table-schema lookups that each take the same QueryTableSchemaParam and return a schema
 * entity, DDL text, column and index lists, or statistics, plus a no-argument deleteAll, so one
 * parameter object can feed every lookup.
 */
package com.veldevel.ocp.perf.data.access.schema;

import com.veldevel.ocp.obsdk.operator.resource.model.ObIndex;
import com.veldevel.ocp.obsdk.operator.sql.model.ObColumn;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableSchemaEntity;
import com.veldevel.ocp.perf.sql.diag.entity.ObTableStatisticsEntity;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableSchemaParam;

import java.util.List;

public interface ObTableSchemaAccess {

    void deleteAll();

    ObTableSchemaEntity queryObTableSchema(QueryTableSchemaParam param);

    String queryCreateTableDDL(QueryTableSchemaParam param);

    List<ObColumn> queryTableColumns(QueryTableSchemaParam param);

    List<ObIndex> queryTableIndexes(QueryTableSchemaParam param);

    ObTableStatisticsEntity queryObTableStatistics(QueryTableSchemaParam param);

}

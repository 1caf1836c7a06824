/*
 * Declares one lookup that returns a list of ObTable models for a QueryTableForRowsParam.
 */
package com.veldevel.ocp.perf.data.access.schema;

import com.veldevel.ocp.obsdk.operator.sql.model.ObTable;
import com.veldevel.ocp.perf.sql.diag.param.QueryTableForRowsParam;

import java.util.List;

public interface ObTableAccess {

    List<ObTable> getTableForRows(QueryTableForRowsParam param);

}

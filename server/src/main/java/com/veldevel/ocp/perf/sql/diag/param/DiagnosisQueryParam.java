/*
 * Carries the filter, search, paging and timeout fields of a diagnosis query as public fields,
 * which Lombok also wraps with accessors and a builder.
 */
package com.veldevel.ocp.perf.sql.diag.param;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query of stored SQL diagnoses; startTime/endTime (microseconds) bound the diagnosis window.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiagnosisQueryParam {
    public Long obClusterId;
    public String clusterName;
    public Long obTenantId;
    public Long obServerId;
    public Long obDbId;
    public String dbName;
    public String sqlId;
    public Long startTime;
    public Long endTime;
    public Boolean inner;
    public String diagType;
    public String searchAttribute;
    public String searchOperator;
    public String searchValue;
    public String sqlText;
    public Long offset;
    public Long pageSize;
    /**
     * A primitive, so it is false when unset, unlike the nullable Boolean inner above.
     */
    public boolean dynamicSql;
    public Integer timeout;
}

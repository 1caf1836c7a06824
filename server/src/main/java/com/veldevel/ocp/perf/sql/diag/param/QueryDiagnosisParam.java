/*
 * Holds the filters for a SQL diagnosis query in a value object built by Lombok; only the cluster
 * id and the time range are required.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

@Data
@Builder
public class QueryDiagnosisParam {
    /**
     * Lombok adds null checks here, so build() or a setter given null throws NullPointerException.
     */
    @NonNull
    private Long clusterId;
    private Long tenantId;
    private String dbName;
    private Long obDbId;
    private String sqlId;
    private Boolean inner;
    private String searchAttribute;
    private String searchOperator;
    private String searchValue;
    private String sqlText;
    @NonNull
    private OffsetDateTime startTime;
    @NonNull
    private OffsetDateTime endTime;
    private Integer sqlTextLength;

    public String filterExpression;
    public boolean mergeDynamicSql;
    public boolean dynamicSql;
}

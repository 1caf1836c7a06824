/*
 * Bundles a tenant's top-SQL report: one ranked list per rule, a map of statement details keyed by
 * string, and an overall summary. Lombok supplies the accessors and a builder.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(builderClassName = "Builder")
public class TenantTopSql {

    @Schema(description = "OB集群端保存的租户ID")
    private Long obTenantId;

    /**
     * Public fields still get Lombok getters and setters.
     */
    @Schema(required = true, description = "租户的SQL统计信息")
    public List<TenantTopSqlByRule> sqlGroups;

    @Schema(required = true, description = "租户的所有SQL的文本")
    public Map<String, SqlStatementInfo> sqlInfos;

    @Schema(required = true, description = "租户的所有SQL的统计信息")
    public TenantTopSqlSummary summary;
}

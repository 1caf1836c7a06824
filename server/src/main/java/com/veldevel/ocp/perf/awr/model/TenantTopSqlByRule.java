/*
 * Pairs one ranking rule with the SQL execution entries listed under it; TenantTopSql gathers
 * these in its sqlGroups list.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(builderClassName = "Builder")
public class TenantTopSqlByRule {

    @Schema(description = "SQL统计的排序规则")
    private TopSqlRuleType type;

    /**
     * Nothing in this class sorts this list, so it keeps whatever order the builder or setter gave
     * it.
     */
    @Schema(description = "SQL的统计指标信息")
    private List<SqlExecutionInfo> sqls;
}

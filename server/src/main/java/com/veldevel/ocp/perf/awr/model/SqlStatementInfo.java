/*
 * Pairs a SQL ID and its text with the tenant and database IDs stored on the OB cluster side.
 * Lombok supplies accessors, both constructors and a builder named Builder.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(builderClassName = "Builder")
@NoArgsConstructor
@AllArgsConstructor
public class SqlStatementInfo {
    @Schema(description = "OB集群端保存的集群ID")
    private Long obTenantId;

    @Schema(description = "OB集群端保存的 database ID")
    private Long obDatabaseId;

    @Schema(description = "sql 文本的标识")
    private String sqlId;

    @Schema(description = "sql 文本")
    private String sqlText;
}

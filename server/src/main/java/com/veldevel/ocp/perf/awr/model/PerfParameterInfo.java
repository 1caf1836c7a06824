/*
 * Holds one configuration parameter's value and modification time within a scope; Lombok supplies
 * accessors, a builder and both constructors.
 */
package com.veldevel.ocp.perf.awr.model;

import com.veldevel.ocp.obsdk.enums.ParameterScope;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class PerfParameterInfo {
    @Schema(description = "配置生效范围，集群、租户、zone、server")
    private ParameterScope scope;

    /**
     * What this value names depends on scope, so the two fields are read together; the example is
     * a server address.
     */
    @Schema(description = "生效范围的值，可以是集群的名字、zone 的名字、租户的名字、server的ip地址",
            example = "10.232.34.12")
    private String scopeValue;

    @Schema(description = "配置参数的名字")
    private String parameterName;

    @Schema(description = "参数值")
    private String value;

    @Schema(description = "修改时间")
    private OffsetDateTime modifyTime;

}

/*
 * Holds cumulative wait counts, timeouts and waited time for one event, or for the TOTAL summary,
 * of a tenant within a load scope.
 */
package com.veldevel.ocp.perf.awr.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class SystemEventStat {
    @Schema(description = "负载的范围")
    private ItemScope scope;

    @Schema(description = "OB端记录的租户ID")
    private Long obTenantId;

    @Schema(description = "事件名称, 汇总的事件名为：TOTAL")
    private String eventName;

    @Schema(description = "事件所属分类")
    private String eventClassName;

    @Schema(description = "累计等待次数")
    private Long waitTimes;

    @Schema(description = "累计等待超时次数")
    private Long timeoutTimes;

    @Schema(description = "累计等待时长")
    private Long timeWaitedUs;
}

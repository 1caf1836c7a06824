/*
 * Carries one tenant's configuration as captured for a performance snapshot, tied to that snapshot
 * by snapshotId and to the cluster-side tenant by obTenantId. Lombok generates accessors, a
 * builder and both constructors, and the Schema annotations describe each field to the API
 * documentation.
 */
package com.veldevel.ocp.perf.awr.model;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PerfTenantInfo {

    @Schema(description = "租户名字")
    private String name;

    @Schema(description = "OB端记录的租户ID")
    private Long obTenantId;

    @Schema(description = "快照ID")
    private Long snapshotId;

    @Schema(description = "租户类型")
    private TenantMode mode;

    @Schema(description = "zone优先级")
    private String primaryZone;

    @Schema(description = "副本部署策略")
    private String locality;

    /**
     * Resource specs and hosts are kept as preformatted strings, so callers display them rather
     * than compute on them.
     */
    @Schema(description = "资源规格字符串")
    private List<String> unitConfigStr;

    @Schema(description = "租户关联的主机信息")
    private List<String> serverList;
}

/*
 * Holds tenant resource settings as a list of per-server entries, each with the server's ip, zone,
 * replica type, unit spec string and memstore limits in bytes. Lombok generates accessors,
 * equality and both constructors, and the nested entry also gets a builder.
 */
package com.veldevel.ocp.perf.ash.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantResourceConfig {

    /**
     * This list stays null after the no-args constructor until a setter or the all-args
     * constructor fills it.
     */
    private List<TenantResourceConfigInServer> tenantResourceConfigInServerList;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TenantResourceConfigInServer {

        @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "ip")
        private String ip;
        @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "主机所属zone")
        private String zone;
        @Schema(accessMode = Schema.AccessMode.READ_ONLY, description = "副本类型")
        private String replicaType;
        @Schema(example = "2C3G", description = "资源规格字符串")
        private String unitConfigStr;
        /**
         * Both memstore limits are boxed Longs, so either may be null when it is not set.
         */
        @Schema(example = "1024", description = "active memstore的大小")
        private Long activeMemstoreLimitByte;
        @Schema(example = "1024", description = "memstore的大小")
        private Long memstoreLimitByte;
    }
}

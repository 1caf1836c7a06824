/*
 * API model of an availability zone whose Schema annotations describe each field in the generated
 * OpenAPI docs. Fields are public and Lombok also generates getters, setters, a builder, both
 * constructors and toString, so callers can reach the same state either way.
 */
package com.veldevel.ocp.ha.maz.model;

import com.veldevel.ocp.core.common.OcpInstance;
import com.veldevel.ocp.core.model.host.Idc;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An availability zone with its IDCs, its live servers and the addresses in force in it (the zone's
 * override, else the global setting).
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OcpAzone {

    @Schema(description = "可用区的Id")
    public Long id;

    @Schema(description = "可用区的名称")
    public String name;

    @Schema(description = "描述")
    public String description;

    /**
     * OffsetDateTime keeps the zone offset, so both times carry it into the API response.
     */
    @Schema(description = "创建时间")
    public OffsetDateTime createTime;

    @Schema(description = "修改时间")
    public OffsetDateTime updateTime;

    @Schema(description = "可用区内的机房")
    public List<Idc> idcs;

    /**
     * Holds only live instances, so the list can be shorter than the set of instances ever placed
     * in the zone.
     */
    @Schema(description = "可用区内存活的OCP实例")
    public List<OcpInstance> instances;

    @Schema(description = "生效的OCP站点地址")
    public String effectiveSiteUrl;

    @Schema(description = "生效的ConfigUrl站点地址")
    public String effectiveConfigSiteUrl;

    @Schema(description = "生效的监控库地址")
    public String effectiveMonitordbUrl;
}

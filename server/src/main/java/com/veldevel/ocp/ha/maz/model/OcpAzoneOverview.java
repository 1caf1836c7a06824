/*
 * Data holder returned by overview(), pairing the multi-zone flag with the current zone and all
 * zones; Boolean lets enabled stay null when unset.
 */
package com.veldevel.ocp.ha.maz.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@ToString
public class OcpAzoneOverview {

    @Schema(description = "是否启用了多可用区模式")
    public Boolean enabled;

    @Schema(description = "当前OCP归属的可用区")
    public OcpAzone current;

    @Schema(description = "所有的OCP可用区")
    public List<OcpAzone> azones;
}

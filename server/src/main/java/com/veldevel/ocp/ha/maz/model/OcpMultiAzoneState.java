/*
 * Single Boolean holder returned by state(), left null when the flag was never set.
 */
package com.veldevel.ocp.ha.maz.model;

import io.swagger.v3.oas.annotations.media.Schema;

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
public class OcpMultiAzoneState {

    @Schema(description = "是否启用了多可用区模式")
    public Boolean enabled;
}

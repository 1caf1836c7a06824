/*
 * Pairs a target name with a Params value; Lombok supplies accessors, constructors and a builder.
 */
package com.veldevel.ocp.collector.base;

import com.veldevel.ocp.selfcure.common.Params;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ExtraTargetInfo {
    private Params params;
    private String targetName;
}

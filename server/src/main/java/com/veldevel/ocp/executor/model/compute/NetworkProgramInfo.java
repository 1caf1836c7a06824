/*
 * Groups a program name, pid and protocol; pid is an Integer, so an unset value is null, not zero.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class NetworkProgramInfo {

    private String programName;

    private Integer pid;

    private String protocol;

}

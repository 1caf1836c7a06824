/*
 * Holds one program entry read from JSON, where "program_name" maps to programName; pid is kept as
 * text.
 */
package com.veldevel.ocp.compute.host.model.ssh.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NetworkProgramInfo {

    @JsonProperty("program_name")
    private String programName;
    private String pid;
    private String proto;

}

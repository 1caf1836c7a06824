package com.veldevel.ocp.executor.model.process.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetProcessInfoRequest {

    /**
     * Name of the process to look up.
     */
    private String processName;

    /**
     * When true the agent leaves out the listening ports of each process.
     */
    private Boolean skipPorts;

}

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

}

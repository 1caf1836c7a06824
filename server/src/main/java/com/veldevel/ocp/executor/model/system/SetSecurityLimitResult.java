package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * isSkipped is true where the agent may not write limits (e.g. in a container).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SetSecurityLimitResult {
    private Boolean isSkipped;
}

/*
 * Lombok data holder wrapping a list of per-port occupied results.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CheckPortOccupiedResult {
    private List<CheckResult> resultList;

    @Data
    public static class CheckResult {
        private Integer port;
        private Boolean occupied;
    }
}

/*
 * Result of bootstrapping a log service, carrying only the lmLeader string.
 */
package com.veldevel.ocp.executor.model.logservice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceBootstrapResult {
    private String lmLeader;
}

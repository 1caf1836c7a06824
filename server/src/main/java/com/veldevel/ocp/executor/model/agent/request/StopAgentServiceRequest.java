/*
 * Request payload pairing an agent home path with a service name; Lombok supplies accessors,
 * equality, constructors and a builder for both fields.
 */
package com.veldevel.ocp.executor.model.agent.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StopAgentServiceRequest {
    private String agentHome;
    private String serviceName;

}

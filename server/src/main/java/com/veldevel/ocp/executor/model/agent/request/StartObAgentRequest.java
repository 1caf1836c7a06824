/*
 * Request payload holding only an agent home path, with Lombok-generated accessors, equality,
 * constructors and a builder.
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
public class StartObAgentRequest {
    private String agentHome;
}

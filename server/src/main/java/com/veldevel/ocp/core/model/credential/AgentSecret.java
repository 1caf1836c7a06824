/*
 * Username and password for a host agent, held in Credential.agentSecret.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentSecret {
    private String username;
    private String password;
}

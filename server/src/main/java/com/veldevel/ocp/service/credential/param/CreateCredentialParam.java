package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.credential.SshSecret;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A credential to store; the property matching targetType carries the secret.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateCredentialParam {
    private String name;
    private String description;
    private AccessTargetType targetType;
    /**
     * Whether to check the secret against its target before storing.
     */
    private Boolean validate;
    private ObJdbcCredentialProperty obJdbcCredentialProperty;
    @ToString.Exclude
    private SshSecret sshSecret;
    @ToString.Exclude
    private AgentSecret agentSecret;
    @ToString.Exclude
    private ObjectStorageSecret objectStorageSecret;
}

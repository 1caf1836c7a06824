/*
 * Credential model carrying typed secrets; Lombok supplies builder, accessors and constructors.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored credential. Exactly one secret is set, matching targetType.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Credential {
    private Long id;
    private String name;
    private String description;
    /**
     * Says which of the four secret fields below should be filled.
     */
    private AccessTargetType targetType;
    private SshSecret sshSecret;
    private AgentSecret agentSecret;
    private ObJdbcSecret obJdbcSecret;
    private ObjectStorageSecret objectStorageSecret;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

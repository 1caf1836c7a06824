/*
 * Combines the outcomes of reaching a host through its agent and through SSH into one result keyed
 * by host id. Each channel result comes from its successful() or failed(diagnosis) factory, and
 * of() derives the overall flag from both.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public final class HostConnectResult {

    /**
     * The host counts as reachable if either channel worked: for example, a failed agent result
     * with a successful SSH result gives true. Both results must be non-null because both are
     * queried.
     */
    public static HostConnectResult of(Long hostId,
            AgentConnectResult agentConnectResult, SshConnectResult sshConnectResult) {
        return HostConnectResult.builder()
                .hostId(hostId)
                .successful(agentConnectResult.isSuccessful() || sshConnectResult.isSuccessful())
                .agentConnectResult(agentConnectResult)
                .sshConnectResult(sshConnectResult)
                .build();
    }

    private final Long hostId;
    private final boolean successful;
    private final AgentConnectResult agentConnectResult;
    private final SshConnectResult sshConnectResult;

    @Getter
    @Builder
    @EqualsAndHashCode
    @ToString
    public static final class AgentConnectResult {

        /**
         * A success carries no diagnosis, so getDiagnosis returns null.
         */
        public static AgentConnectResult successful() {
            return AgentConnectResult.builder()
                    .successful(true)
                    .build();
        }

        /**
         * A failure keeps the diagnosis that records which agent connect cause was found.
         */
        public static AgentConnectResult failed(HostAgentConnectDiagnosis diagnosis) {
            return AgentConnectResult.builder()
                    .successful(false)
                    .diagnosis(diagnosis)
                    .build();
        }

        private final boolean successful;
        private final HostAgentConnectDiagnosis diagnosis;
    }

    @Getter
    @Builder
    @EqualsAndHashCode
    @ToString
    public static final class SshConnectResult {

        public static SshConnectResult successful() {
            return SshConnectResult.builder()
                    .successful(true)
                    .build();
        }

        /**
         * SSH counterpart of the agent factories, holding an SSH-specific diagnosis on failure.
         */
        public static SshConnectResult failed(HostSshConnectDiagnosis diagnosis) {
            return SshConnectResult.builder()
                    .successful(false)
                    .diagnosis(diagnosis)
                    .build();
        }

        private final boolean successful;
        private final HostSshConnectDiagnosis diagnosis;
    }
}

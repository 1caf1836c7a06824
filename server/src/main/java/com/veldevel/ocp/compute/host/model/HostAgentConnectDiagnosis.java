/*
 * Describes why a connection to a host's agent failed and turns that cause into message keys for
 * status analysis. The builder collects connection info, error text, an HTTP status and one
 * PossibleReason. getDiagnosisMessage then takes the reason and action keys from that reason, and
 * adds the address and port as arguments only for NO_SERVER. The builder's connectProperties
 * method fills connectInfo from ConnectProperties.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosisMessage;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import javax.ws.rs.core.Response;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public final class HostAgentConnectDiagnosis implements ExceptionDiagnosis {

    /**
     * Shared root of every message key; each PossibleReason appends its own segment and then a
     * reason or action suffix.
     */
    private static final String KEY_PREFIX =
            "ocp.ops.status-analysis.exception.agent-connect-failed";

    public String getType() {
        return "AGENT_CONNECT_FAILED";
    }

    @Override
    public ErrorCodes getErrorCode() {
        return ErrorCodes.AGENT_CONNECT_FAILED;
    }

    public Object[] getArgs() {
        return new Object[0];
    }

    /**
     * Requires possibleReason to be set, and for NO_SERVER also connectInfo, since both are
     * dereferenced here.
     */
    public ExceptionDiagnosisMessage getDiagnosisMessage() {
        ExceptionDiagnosisMessage.ExceptionDiagnosisMessageBuilder builder = ExceptionDiagnosisMessage.builder();
        builder.reasonKey(possibleReason.getReasonKey());
        builder.actionKey(possibleReason.getActionKey());
        if (possibleReason == PossibleReason.NO_SERVER) {
            builder.reasonArgs(new Object[] {connectInfo.getAddress(),
                    connectInfo.getPort()});
        }
        return builder.build();
    }

    @Getter
    public enum PossibleReason {
        AUTH_FAILED("auth-failed"),
        NO_SERVER("no-server"),
        NO_NETWORK("no-network");

        private final String reasonKey;
        private final String actionKey;

        /**
         * For NO_SERVER the reason key becomes
         * ocp.ops.status-analysis.exception.agent-connect-failed.no-server.reason, and the action
         * key ends in no-server.action.
         */
        PossibleReason(String key) {
            this.reasonKey = KEY_PREFIX + "." + key + ".reason";
            this.actionKey = KEY_PREFIX + "." + key + ".action";
        }
    }

    private final HostAgentConnectInfo connectInfo;
    private final String errorMessage;
    private final Response.Status status;
    private final PossibleReason possibleReason;

    @Getter
    @Builder
    @EqualsAndHashCode
    @ToString
    public static final class HostAgentConnectInfo {

        public static HostAgentConnectInfo fromConnectProperties(ConnectProperties connectProperties) {
            return HostAgentConnectInfo.builder()
                    .address(connectProperties.getHostAddress())
                    .port(connectProperties.getHttpPort())
                    .build();
        }

        private final String address;
        private final Integer port;
    }

    /**
     * Lombok adds the generated setters to this class; this extra one derives connectInfo from the
     * connection properties, and a null argument leaves any connectInfo set earlier unchanged.
     */
    public static class HostAgentConnectDiagnosisBuilder {
        public HostAgentConnectDiagnosisBuilder connectProperties(ConnectProperties connectProperties) {
            if (connectProperties != null) {
                connectInfo = HostAgentConnectInfo.fromConnectProperties(connectProperties);
            }
            return this;
        }
    }
}

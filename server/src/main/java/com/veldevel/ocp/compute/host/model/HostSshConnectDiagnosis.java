/*
 * Holds the result of diagnosing an SSH connection to a host: the target address and port, the
 * error message and a rough cause category. Lombok generates the builders and accessors. Callers
 * can hand the builder a ConnectProperties object, which is turned into the nested ip/port record.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public final class HostSshConnectDiagnosis {

    private final HostSshConnectInfo connectInfo;
    private final String errorMessage;
    private final PossibleReason possibleReason;

    public enum PossibleReason {
        AUTH_FAILED, NO_NETWORK
    }

    @Data
    @Builder
    public static final class HostSshConnectInfo {

        private final String ip;
        private final Integer port;

        public static HostSshConnectInfo fromConnectProperties(ConnectProperties connectProperties) {
            return HostSshConnectInfo.builder()
                    .ip(connectProperties.getHostAddress())
                    .port(connectProperties.getSshPort())
                    .build();
        }
    }

    /**
     * Lombok fills this declared builder class with its generated members, so the method below
     * sits beside the generated connectInfo setter.
     */
    public static class HostSshConnectDiagnosisBuilder {

        public HostSshConnectDiagnosisBuilder connectProperties(ConnectProperties connectProperties) {
            // Null properties leave any connectInfo already set in place instead of failing.
            if (connectProperties != null) {
                this.connectInfo = HostSshConnectInfo.fromConnectProperties(connectProperties);
            }
            return this;
        }

    }
}

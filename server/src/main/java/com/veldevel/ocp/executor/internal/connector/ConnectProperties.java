package com.veldevel.ocp.executor.internal.connector;

import com.veldevel.ocp.executor.internal.auth.Authentication;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where and how to reach one host: its address, the agent's HTTP port, the SSH port and the
 * credentials for each channel.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {
    private Long hostId;
    private String hostAddress;
    private Integer httpPort;
    private Integer sshPort;
    private Authentication authentication;
    @Builder.Default
    private Duration connectTimeout = Duration.ofSeconds(5);
    @Builder.Default
    private Duration requestTimeout = Duration.ofSeconds(60);
}

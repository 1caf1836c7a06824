package com.veldevel.ocp.executor.internal.auth.http;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Basic credentials for the host agent's HTTP server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HttpAuthentication {
    private String username;
    @ToString.Exclude
    private String password;
}

package com.veldevel.ocp.perf.platform;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Where the data platform ({@code ocp.env=oas}) is reached and how: site URL, basic-auth
 * credentials and timeouts in milliseconds.
 */
@Getter
@Component
public class DataPlatformConfigs {

    @Value("${ocp.oas.data-platform.site-url:http://127.0.0.1:8090}")
    private String dataPlatformSiteUrl;

    @Value("${ocp.oas.data-platform.username:}")
    private String dataPlatformUsername;

    @Value("${ocp.oas.data-platform.password:}")
    private String dataPlatformPassword;

    @Value("${ocp.oas.data-platform.connect-timeout-ms:5000}")
    private int connectTimeoutMs;

    @Value("${ocp.oas.data-platform.read-timeout-ms:30000}")
    private int readTimeoutMs;
}

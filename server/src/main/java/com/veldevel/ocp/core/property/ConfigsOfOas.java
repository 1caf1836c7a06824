/*
 * Spring injects two monitor credentials from the environment when the bean is created; each
 * defaults to an empty string when its key is absent, so neither getter returns null.
 */
package com.veldevel.ocp.core.property;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.Getter;

/**
 * Settings of the data-platform deployment ({@code ocp.env=oas}).
 */
@Getter
@Component
public class ConfigsOfOas {

    @Value("${ocp.oas.monitor.password:}")
    private String ocpMonitorPassword;

    @Value("${ocp.oas.monitor.public-key:}")
    private String ocpMonitorPublicKey;
}

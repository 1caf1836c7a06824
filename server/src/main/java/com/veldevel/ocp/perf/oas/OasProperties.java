/*
 * Spring bean holding the OAS thread count, bound from configuration and rebuilt when its refresh
 * scope is refreshed.
 */
package com.veldevel.ocp.perf.oas;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RefreshScope
public class OasProperties {

    /**
     * Falls back to 16 when the property is unset.
     */
    @Value("${ocp.perf.oas.thread-count:16}")
    @Getter
    @Setter
    private int threadCount = 16;


}

/*
 * Holds the multi-azone switch and the server heartbeat and expiry intervals, read from
 * configuration and refreshable at runtime through refresh scope.
 */
package com.veldevel.ocp.ha.maz;

import java.time.Duration;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;

@Service
@RefreshScope
public class OcpAzoneProperties {

    @Getter
    @Value("${ocp.multi-az.enabled:false}")
    private boolean enabled;

    /**
     * Parsed with the simple duration style, so values such as 15s or 500ms are accepted; the
     * injected value replaces the field initializer.
     */
    @Getter
    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE"
            + ".parse(\"${ocp.multi-az.server-heartbeat-interval:15s}\")}")
    private Duration heartbeatInterval = Duration.ofSeconds(15);

    @Getter
    @Value("#{T(org.springframework.boot.convert.DurationStyle).SIMPLE"
            + ".parse(\"${ocp.multi-az.server-expired-interval:30s}\")}")
    private Duration expiredInterval = Duration.ofSeconds(30);

    public boolean isNotEnabled() {
        return !isEnabled();
    }

}

/*
 * Holds one sampled wait-statistic row for a session and wait event, identified by cluster,
 * tenant, server and session ids. Lombok generates the accessors, builder and constructors. The
 * nested type pairs a session id with its waited microseconds.
 */
package com.veldevel.ocp.perf.ash.entity.monitordb;

import com.veldevel.ocp.common.util.MathUtils;
import com.veldevel.ocp.common.util.StringUtils;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObHistActiveSessionStatEntity {

    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long sampleTime;
    private Long obServerId;
    private Long sessionId;
    private Long sessionSerial;
    private Long eventId;
    private Long deltaTimeWaits;
    private Long deltaTimeWaitedUs;

    /**
     * Needs a non-empty cluster name, and passes all nine numeric fields, including both delta
     * counters, together to MathUtils.isAllPositive.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(clusterName)
                && MathUtils.isAllPositive(new Number[] {obClusterId, obTenantId, sampleTime, obServerId, sessionId,
                        sessionSerial, eventId, deltaTimeWaitedUs, deltaTimeWaits});
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class SessionIdWaitTimeUs {
        private Long sessionId;
        private Long deltaTimeWaitedUs;

    }
}

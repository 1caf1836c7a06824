/*
 * Data holder for one wait event's totals summed for one tenant; Lombok generates accessors, a
 * builder and constructors.
 */
package com.veldevel.ocp.obsdk.operator.monitor.model;


import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObSystemEvent {

    private Long obTenantId;
    private Long eventId;
    private String eventName;
    private String waitClass;
    private Long totalWaits;
    private Long totalTimeouts;
    /**
     * Microseconds, read from TIME_WAITED_MICRO.
     */
    private Long timeWaitedUs;
}

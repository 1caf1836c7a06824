/*
 * One entry of a detected deadlock event: the server it was seen on, the cycle size and index, the
 * role, visitor and object as text, and the event time.
 */
package com.veldevel.ocp.obops.tenant.model.deadlock;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeadLock {

    private Long eventId;
    private String svrIp;
    private Integer svrPort;
    private Long cycleSize;
    private Long cycleIdx;
    private String role;
    private String visitor;
    private String object;
    private OffsetDateTime createTime;
}

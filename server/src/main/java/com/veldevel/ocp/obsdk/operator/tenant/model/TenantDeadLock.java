/*
 * One deadlock event row: the event id, the server IP and port, the cycle index and size, the
 * role, visitor and object text, and the creation time.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TenantDeadLock {

    private Long eventId;
    private String svrIp;
    private Integer svrPort;
    private Long cycleIdx;
    private Long cycleSize;
    private String role;
    private String visitor;
    private String object;
    private OffsetDateTime createTime;
}

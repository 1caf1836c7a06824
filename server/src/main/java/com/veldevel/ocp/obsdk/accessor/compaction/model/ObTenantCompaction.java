/*
 * Compaction state of one tenant: frozen, broadcast and last scn values with their times, the
 * phase as an ObTenantCompactionStatus, and two flags.
 */
package com.veldevel.ocp.obsdk.accessor.compaction.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantCompaction {

    private Long obTenantId;
    private Long frozenScn;
    private OffsetDateTime frozenTime;
    private Long broadcastScn;
    private Long lastScn;
    private OffsetDateTime lastFinishTime;
    private OffsetDateTime startTime;
    private ObTenantCompactionStatus status;
    /**
     * Boolean rather than boolean, so null means not set.
     */
    private Boolean isError;
    private Boolean isSuspended;
}

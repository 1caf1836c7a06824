/*
 * Carries one tenant's stats gather task: tenant id, owner-to-task-id map and start time.
 */
package com.veldevel.ocp.stats.gather.model;

import java.sql.Timestamp;
import java.util.Map;

import lombok.Data;

@Data
public class TenantStatsGatherTaskParam {

    private Long tenantId;

    private Map<String, String> owner2TaskId;

    private Timestamp startTime;

}

/*
 * Composite key for ObHistTenantEntity; field names and types must match its @Id fields, and @Data
 * supplies equals and hashCode.
 */
package com.veldevel.ocp.perf.sql.diag.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class ObHistTenantKey implements Serializable {

    private static final long serialVersionUID = 7666926453730899595L;
    private Long clusterId;
    private Long snapshotId;
    private Long obTenantId;
    private Long endIntervalTime;
}

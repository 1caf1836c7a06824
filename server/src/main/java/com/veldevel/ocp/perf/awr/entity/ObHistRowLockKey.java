/*
 * Composite key for ObHistRowLockEntity: each field mirrors an @Id field there by name and type,
 * and @Data supplies the equals and hashCode that key lookups need.
 */
package com.veldevel.ocp.perf.awr.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ObHistRowLockKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long clusterId;

    private Long snapshotId;

    private Long obTenantId;

    private Long endIntervalTime;

}

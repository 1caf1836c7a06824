/*
 * Plain Lombok data class, not a JPA entity: one parameter change of a tenant with its old value,
 * new value and time.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A recorded change of a tenant parameter.
 */
@Data
@NoArgsConstructor
public class ObTenantParameterChangeEntity {
    private Long id;
    private Long tenantId;
    private String name;
    private String oldValue;
    private String newValue;
    private OffsetDateTime changeTime;
}

package com.veldevel.ocp.core.metadb.repo.ob.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A connection string of a tenant.
 */
@Data
@NoArgsConstructor
public class ObTenantConnectionStringEntity {
    private Long id;
    private Long tenantId;
    private String connectionString;
}

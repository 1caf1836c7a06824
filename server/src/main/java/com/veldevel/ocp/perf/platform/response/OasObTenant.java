/*
 * Jackson binding of one tenant from a data-platform response. Each field is read from the
 * PascalCase JSON key in its JsonProperty. ZoneList binds as a single String, not a list, and
 * IsLocked binds as a boxed Boolean.
 */
package com.veldevel.ocp.perf.platform.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class OasObTenant {
    @JsonProperty("ObTenantId")
    private Long obTenantId;
    @JsonProperty("TenantName")
    private String tenantName;
    @JsonProperty("TenantMode")
    private String tenantMode;
    @JsonProperty("Locality")
    private String locality;
    @JsonProperty("PrimaryZone")
    private String primaryZone;
    @JsonProperty("ZoneList")
    private String zoneList;
    @JsonProperty("IsLocked")
    private Boolean isLocked;
}

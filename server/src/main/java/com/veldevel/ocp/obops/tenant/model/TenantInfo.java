/*
 * Detailed tenant view: everything in Tenant plus charset, collation, whitelist and per-zone
 * placement. Because of callSuper, equality also compares the inherited fields.
 */
package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class TenantInfo extends Tenant {

    private String charset;
    private String collation;
    private String whitelist;
    private List<TenantZone> zones;
}

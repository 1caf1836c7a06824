/*
 * Keys a tenant binlog service by binlog cluster ID plus cluster and tenant names; Lombok equality
 * compares all three.
 */
package com.veldevel.ocp.binlog.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TenantBinlogServiceKey {

    private Long binlogClusterId;
    private String obClusterName;
    private String obTenantName;

}

/*
 * Holds cluster, tenant, credentials and binlog settings for creating tenant binlog; Lombok
 * supplies accessors and a builder.
 */
package com.veldevel.ocp.binlogsdk.param;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
public class CreateTenantBinlogInput {
    private String obClusterName;
    private String obTenantName;
    private String username;
    @ToString.Exclude
    private String password;
    private String clusterUrl;
    /**
     * These boxed fields stay null when the builder never sets them.
     */
    private Integer instanceCount;
    private Long startScn;
    private Long binlogFileReserveSeconds;
    private Long binlogFileDiskSizeLimit;
}

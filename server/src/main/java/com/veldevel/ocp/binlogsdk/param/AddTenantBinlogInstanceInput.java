/*
 * Carries the parameters for adding a named binlog instance to a tenant; Lombok generates
 * accessors, equality and a builder.
 */
package com.veldevel.ocp.binlogsdk.param;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
public class AddTenantBinlogInstanceInput {
    private String binlogInstanceName;
    private String obClusterName;
    private String obTenantName;
    private String username;
    /**
     * Keeps the password out of the generated toString output.
     */
    @ToString.Exclude
    private String password;
    private String clusterUrl;
    private String Ip;
}

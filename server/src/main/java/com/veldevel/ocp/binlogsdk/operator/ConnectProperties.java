package com.veldevel.ocp.binlogsdk.operator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Where the binlog service's SQL endpoint is and whom to log in as.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {

    private String address;

    private Integer port;

    private String username;

    @ToString.Exclude
    private String password;
}

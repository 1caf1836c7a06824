/*
 * Holds one root server entry, an address plus a SQL port, and can read the port from the JSON key
 * sql_port.
 */
package com.veldevel.ocp.obproxyops.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class ObproxyLinkedObServer {
    
    @Schema(description = "root server的 ip 地址")
    @JsonAlias("address")
    private String address;
    
    /**
     * Left out of JSON. It returns the first element of IPUtils.splitAddress, and returns null
     * when the address is null or empty, without calling splitAddress.
     */
    @JsonIgnore
    public String getSvrIp() {
        return StringUtils.isEmpty(address) ? null : IPUtils.splitAddress(address)[0];
    }
    
    @Schema(description = "sql端口")
    @JsonAlias("sql_port")
    private Integer sqlPort;
}

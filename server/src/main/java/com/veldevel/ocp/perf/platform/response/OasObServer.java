/*
 * Jackson binding of one server from a data-platform response. Each field is read from the
 * PascalCase JSON key in its JsonProperty, such as SvrIp, SqlPort or ServerStatus, into a boxed
 * type that stays null when the key is absent.
 */
package com.veldevel.ocp.perf.platform.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class OasObServer {
    @JsonProperty("ObServerId")
    private Long obServerId;
    @JsonProperty("SvrIp")
    private String svrIp;
    @JsonProperty("SvrPort")
    private Integer svrPort;
    @JsonProperty("SqlPort")
    private Integer sqlPort;
    @JsonProperty("BuildVersion")
    private String buildVersion;
    @JsonProperty("WithRootServer")
    private Boolean withRootServer;
    @JsonProperty("ServerStatus")
    private String serverStatus;
}

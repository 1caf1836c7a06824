package com.veldevel.ocp.perf.platform.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OasObServer {
    private Long obServerId;
    private String svrIp;
    private Integer svrPort;
    private Integer sqlPort;
    private String buildVersion;
    private Boolean withRootServer;
    private String serverStatus;
}

/*
 * Holds one proxy server's record: its cluster and host ids, IP, SQL and exporter ports, version,
 * status and timestamps; Lombok supplies the builder, accessors and constructors.
 */
package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyServer {
    private Long id;
    private Long clusterId;
    private Long hostId;
    private String ip;
    private Integer sqlPort;
    private Integer exporterPort;
    private String version;
    private ObproxyServerStatus status;
    /**
     * Kept as free text, unlike the enum-typed status field above it.
     */
    private String operateStatus;
    private OffsetDateTime startTime;
    private OffsetDateTime lastActiveTime;
    private OffsetDateTime createTime;
}

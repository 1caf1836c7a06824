/*
 * Holds the connection address, IDs and root-service role of one cluster node, with Lombok
 * generating accessors, equals, hashCode, both constructors and a builder.
 */
package com.veldevel.ocp.perf.parallel.sql.internal.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ObserverInfo {

    /**
     * 集群ID
     */
    private Long obClusterId;

    /**
     * 节点ID
     */
    private Long obServerId;

    /**
     * 节点连接IP地址
     */
    private String ip;

    /**
     * 节点连接端口
     */
    private Integer port;

    /**
     * 是否为 RootService 所在节点
     */
    private String rootServerRole;

}

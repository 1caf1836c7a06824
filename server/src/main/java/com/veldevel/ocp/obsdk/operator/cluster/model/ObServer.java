/*
 * Data holder for one server row; Lombok generates accessors, equality, a builder and both
 * constructors.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObServer {

    private Long id;
    private String ip;
    private Integer port;
    private Integer sqlPort;
    private String zone;
    private String status;
    /**
     * True only when DBA_OB_SERVERS reported YES for WITH_ROOTSERVER.
     */
    private Boolean withRootserver;
    private String buildVersion;
    private OffsetDateTime startServiceTime;
    private OffsetDateTime stopTime;
}

/*
 * Carries one historical transaction statistics row, keyed by cluster, tenant and server, with
 * Lombok supplying accessors, builder and constructors; two derived getters add a formatted log
 * stream id and an elapsed time.
 */
package com.veldevel.ocp.perf.transaction.entity;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObHistTransStatEntity {
    private Long obClusterId;
    private String clusterName;
    private Long obTenantId;
    private Long obServerId;
    private String transIdString;
    private String txId;
    private Long sessionId;
    private Long collectTime;
    private Long ctxCreateTime;
    private String currentParticipant;
    private String participants;
    private Integer transType;
    private Integer ctxTransState;
    private Long sqlNumber;
    private Long affectedRows;
    private Long wroteLogSizeByte;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private Long lsId;

    /**
     * Null lsId gives "{ls_id:null}"; lsId 1001 gives "{ls_id:1001}".
     */
    public String getLsIdJoin() {
        return "{ls_id:" + lsId + "}";
    }

    public Long getElapsedTimeUs() {
        // Unboxing throws NullPointerException if either time is null; collectTime 5000 minus
        // ctxCreateTime 2000 gives 3000.
        return collectTime - ctxCreateTime;
    }
}

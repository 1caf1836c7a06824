/*
 * Holds one OB transaction's summary: its cluster, tenant and session, its type and state,
 * progress counters and participants. Lombok generates the accessors, builder and constructors,
 * and the Swagger annotations describe each field in the API schema.
 */
package com.veldevel.ocp.perf.transaction.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TransactionBase {
    @Schema(description = "ob集群id")
    private Long   obClusterId;
    @Schema(description = "集群名字")
    private String clusterName;
    @Schema(description = "OB租户id")
    private Long   obTenantId;
    @Schema(description = "事务开始时间")
    private OffsetDateTime startTime;
    @Schema(description = "事务hash值, 属于transId的一部分")
    private String transHash;
    @Schema(description = "事务执行的session id")
    private Long   sessionId;
    /**
     * Setting type to string with allowableValues shows the enum in the schema as one of these
     * constant names.
     */
    @Schema(description = "事务的类型：普通事务、XA事务、分布式事务、未决事务", type = "string",
            allowableValues = {"UNKNOWN_TRANSACTION", "NORMAL_TRANSACTION", "DIST_TRANSACTION", "XA_TRANSACTION"})
    private TransType transType = TransType.UNKNOWN_TRANSACTION;
    @Schema(description = "已影响行数")
    private Long      affectedRows = 0L;
    @Schema(description = "已执行时间")
    private Long      elapsedTimeMs = 0L;
    @Schema(description = "单个参与者已生成日志量的最大值")
    private Long      maxWroteLogSizeByteByParticipant = 0L;
    @Schema(description = "事务的状态，是长事务、悬挂事务还是其他事务", type = "string",
            allowableValues = {"PENDING_TRANSACTION", "LONG_TRANSACTION", "OTHER_TRANSACTION", "UNKNOWN_TRANSACTION"})
    private TransState transState = TransState.UNKNOWN_TRANSACTION;
    /**
     * Lombok names this boolean's getter isCommitted(), which Jackson would expose as "committed";
     * the annotation keeps the JSON key isCommitted.
     */
    @Schema(description = "事务是否已经提交")
    @JsonProperty("isCommitted")
    private boolean   isCommitted;
    @Schema(description = "最近一次采集时间")
    private Long      latestCollectionTime;
    /**
     * Nothing here ties this count to the size of participants.
     */
    @Schema(description = "参与者个数")
    private Integer   participantCount;
    @Schema(description = "参与者列表")
    private List<String>  participants;
}

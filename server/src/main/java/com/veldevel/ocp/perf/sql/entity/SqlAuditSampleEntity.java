/*
 * Holds one SQL audit sample as a flat record whose public fields map to capitalised JSON keys, so
 * Jackson can read and write it without extra mapping code. Lombok generates the accessors,
 * equality, a builder and both constructors. Instances come either from JSON binding through the
 * no-argument constructor or from code through the builder. Fields use wrapper types, so a key
 * absent from the input leaves its field null rather than zero, except where a default is
 * declared.
 */
package com.veldevel.ocp.perf.sql.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditSampleEntity {
    @JsonProperty("ObClusterId")
    public Long obClusterId;

    @JsonProperty("ClusterName")
    public String clusterName;

    @JsonProperty("ObTenantId")
    public Long obTenantId;

    @JsonProperty("ObServerId")
    public Long obServerId;

    @JsonProperty("ObDbId")
    public Long obDbId;

    @JsonProperty("ObUserId")
    public Long obUserId;

    @JsonProperty("SqlId")
    public String sqlId;

    @JsonProperty("CauseType")
    public Long causeType;

    @JsonProperty("RequestId")
    public Long requestId;

    @JsonProperty("TraceId")
    public String traceId;

    @JsonProperty("RequestTimeUs")
    public Long requestTimeUs;

    @JsonProperty("ClientIp")
    public String clientIp;

    @JsonProperty("ClientPort")
    public Integer clientPort;

    @JsonProperty("PlanId")
    public Long planId;

    @JsonProperty("AffectedRows")
    public Long affectedRows;

    @JsonProperty("ReturnRows")
    public Long returnRows;

    @JsonProperty("PartitionCount")
    public Long partitionCount;

    @JsonProperty("RetCode")
    public Integer retCode;

    @JsonProperty("Event")
    public String event;

    /**
     * Alone among the fields this one has no key annotation, so Jackson names it after the Java
     * name "totalWaitTimeUs", lower-case first, and an input key spelled "TotalWaitTimeUs" would
     * not fill it.
     */
    public Long totalWaitTimeUs;

    @JsonProperty("WaitTimeUs")
    public Long waitTimeUs;

    @JsonProperty("TotalWaits")
    public Long totalWaits;

    @JsonProperty("RpcCount")
    public Long rpcCount;

    @JsonProperty("PlanType")
    public Integer planType;

    @JsonProperty("InnerSql")
    public Boolean innerSql;

    @JsonProperty("ExecutorRpc")
    public Boolean executorRpc;

    @JsonProperty("HitPlan")
    public Boolean hitPlan;

    @JsonProperty("ElapsedTimeUs")
    public Long elapsedTimeUs;

    @JsonProperty("CpuTimeUs")
    public Long cpuTimeUs;

    @JsonProperty("NetTimeUs")
    public Long netTimeUs;

    @JsonProperty("NetWaitTimeUs")
    public Long netWaitTimeUs;

    @JsonProperty("QueueTimeUs")
    public Long queueTimeUs;

    @JsonProperty("DecodeTimeUs")
    public Long decodeTimeUs;

    @JsonProperty("GetPlanTimeUs")
    public Long getPlanTimeUs;

    @JsonProperty("ExecuteTimeUs")
    public Long executeTimeUs;

    @JsonProperty("ApplicationWaitTimeUs")
    public Long applicationWaitTimeUs;

    @JsonProperty("ConcurrencyWaitTimeUs")
    public Long concurrencyWaitTimeUs;

    /**
     * This key starts lower-case, unlike its neighbours. Jackson matches keys case-sensitively by
     * default, so input must use exactly this spelling.
     */
    @JsonProperty("userIoWaitTimeUs")
    public Long userIoWaitTimeUs;

    @JsonProperty("ScheduleTimeUs")
    public Long scheduleTimeUs;

    @JsonProperty("RowCacheHit")
    @Builder.Default
    public Long rowCacheHit = 0L;

    @JsonProperty("BloomFilterCacheHit")
    @Builder.Default
    public Long bloomFilterCacheHit = 0L;

    @JsonProperty("BlockCacheHit")
    @Builder.Default
    public Long blockCacheHit = 0L;

    @JsonProperty("BlockIndexCacheHit")
    @Builder.Default
    public Long blockIndexCacheHit = 0L;

    @JsonProperty("DiskReads")
    @Builder.Default
    public Long diskReads = 0L;

    @JsonProperty("RetryCount")
    @Builder.Default
    public Long retryCount = 0L;

    /**
     * The Boolean wrapper allows three states: true, false, or null when the key was missing.
     */
    @JsonProperty("TableScan")
    public Boolean tableScan;

    @JsonProperty("ConsistencyLevel")
    public Integer consistencyLevel;

    @JsonProperty("MemstoreReadRows")
    public Long memstoreReadRows;

    /**
     * The key capitalises "Store" while the field name does not, so the two cannot be swapped for
     * each other.
     */
    @JsonProperty("SsStoreReadRows")
    public Long ssstoreReadRows;

    @JsonProperty("UsedWorkerCount")
    public Long usedWorkerCount;

    @JsonProperty("ExpectedWorkerCount")
    public Long expectedWorkerCount;

    @JsonProperty("MemoryUsed")
    public Long memoryUsed;

    /**
     * Stored as a String, so the value is carried as text with no numeric parsing or range limit.
     */
    @JsonProperty("TransactionHash")
    public String transactionHash;

}

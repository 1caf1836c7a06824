/*
 * Holds one outline record for SQL diagnosis: the tenant and database it belongs to, the bound
 * hint or index, throttling settings, lifecycle times, and before-and-after execution and CPU
 * figures for judging the outline's effect. Lombok generates accessors, equals, hashCode,
 * toString, both constructors and a builder, so callers can fill it field by field or all at once.
 */
package com.veldevel.ocp.perf.sql.diag.model;

import com.veldevel.ocp.obops.database.model.TableIndex;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes its parameters in field declaration order, so reordering fields
 * silently changes the meaning of positional constructor calls.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Outline {
    @Schema(description = "outline Id")
    private Long outlineId;
    @Schema(description = "租户名")
    private String tenantName;
    @Schema(description = "OB租户ID")
    private Long obTenantId;
    @Schema(description = "数据库 Id")
    private Long obDbId;
    @Schema(description = "数据库 Name")
    private String dbName;
    @Schema(description = "outline 名")
    private String outlineName;
    @Schema(description = "Sql 绑定了哪个索引, 如索引绑定，会返回绑定了哪个表的哪个索引")
    private TableIndex bindIndex;
    @Schema(description = "outline 的类型")
    private String type;
    @Schema(description = "创建Outline的 Sql Id")
    private String sqlId;
    @Schema(description = "outline 的 Hint 内容")
    private String outlineContent;
    @Schema(description = "计划绑定时 执行计划的UID")
    private String planUid;
    @Schema(description = "计划绑定时 执行计划的采集时间")
    private Long planCollectTimeUs;
    @Schema(description = "outline生效的对象")
    private String outlineTarget;
    @Schema(description = "outline 参数，保留参数，直接从OB捞出来的，因为被做了二进制处理, 导致展示出来很怪，暂未用到。")
    private String outlineParams;
    @Schema(description = "outline 签名参数化后的SQL 如：select * from test where id = ? and name = ?")
    private String visibleSignature;
    @Schema(description = "创建outline时的sql文本，如： select@Schema(description = \"+max_concurrent(1)\") * from test where id = 1 and name = ?")
    private String sqlText;
    /**
     * The builder and no-args constructor leave every boxed numeric field null unless set, so null
     * here means no value was supplied, not zero.
     */
    @Schema(description = "限流outline设置的并发数，单机处理SQL的最大并发数")
    private Long concurrentNum;
    @Schema(description = "限流对象 如： select * from test where id = 1 and name = ?")
    private String limitTarget;
    @Schema(description = "outline的状态 生效中或者已经取消")
    private String status;
    @Schema(description = "outline的创建时间 即 绑定时间")
    private OffsetDateTime createTime;
    @Schema(description = "outline 的删除时间")
    private OffsetDateTime deleteTime;
    @Schema(description = "创建 outline 的OCP用户名")
    private String operatorName;
    /**
     * The two summaries and four CPU figures form Before/After pairs of the same kind, so each
     * comparison should match a Before field with its After counterpart.
     */
    @Schema(description = "创建 outline 前30分钟该 SQL 的执行统计值")
    private SqlAuditStatSummary sqlStatBeforeOutline;
    @Schema(description = "创建 outline 后30分钟该 SQL 的执行统计值")
    private SqlAuditStatSummary sqlStatAfterOutline;
    @Schema(description = "创建 outline 前30分钟该 租户 的平均Cpu使用率")
    private Double avgCpuUsageBeforeOutline;
    @Schema(description = "创建 outline 前30分钟该 租户 的最大 Cpu 使用率")
    private Double maxCpuUsageBeforeOutline;
    @Schema(description = "创建 outline 后30分钟该 租户 的平均Cpu使用率")
    private Double avgCpuUsageAfterOutline;
    @Schema(description = "创建 outline 后30分钟该 租户 的最大 Cpu 使用率")
    private Double maxCpuUsageAfterOutline;
}

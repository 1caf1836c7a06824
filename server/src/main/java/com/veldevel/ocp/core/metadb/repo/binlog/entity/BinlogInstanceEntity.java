/*
 * Maps one binlog instance row, linked to both its binlog cluster and its tenant binlog service,
 * which are loaded eagerly with it. Its status reuses the tenant service status enum. Instance
 * details sit in a JSON string that getBinlogInstanceInfo parses into BinlogInstanceInfo, a dump
 * count and a binlog start position, on every call.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.binlog.BinlogInstanceRole;
import com.veldevel.ocp.core.constant.binlog.TenantBinlogServiceStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One binlog instance (a process of the binlog service) of a tenant binlog service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "binlog_instance")
public class BinlogInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Left out of equals, hashCode and toString so comparing or printing an instance does not pull
     * in the cluster and its server list.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "binlog_cluster_id")
    private BinlogClusterEntity binlogCluster;

    /**
     * Eager link to the owning tenant service; the repository filters instances by this link's id.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ob_tenant_binlog_service_id")
    private ObTenantBinlogServiceEntity obTenantBinlogService;

    @Column(name = "instance_name", nullable = false)
    private String instanceName;

    @Column(name = "ip")
    private String ip;

    @Enumerated(EnumType.STRING)
    @Column(name = "role")
    private BinlogInstanceRole role;

    @Enumerated(EnumType.STRING)
    @Column(name = "status")
    private TenantBinlogServiceStatus status;

    /**
     * Only this string is mapped, so change the stored info by setting it or through the
     * repository's updateInstanceInfo.
     */
    @Column(name = "instance_info")
    private String binlogInstanceInfoJson;

    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Parses the JSON column on each call; changes made to the returned object are not persisted.
     */
    public BinlogInstanceInfo getBinlogInstanceInfo() {
        return JsonUtils.fromJson(binlogInstanceInfoJson, BinlogInstanceInfo.class);
    }
}

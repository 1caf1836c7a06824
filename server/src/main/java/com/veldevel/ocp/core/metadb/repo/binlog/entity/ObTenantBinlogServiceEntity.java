/*
 * Maps a tenant's binlog service row, pointing at the binlog cluster that serves it and listing
 * the obproxy cluster links that route to it. The master instance is named by binlogInstanceName
 * rather than by a foreign key, and instance details are an unparsed JSON string. The repository's
 * updates and deletes match rows by tenantId.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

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
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * The binlog service of one tenant, served by one binlog cluster. binlogInstanceName is the
 * master instance.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_binlog_service")
public class ObTenantBinlogServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required; the repository finds, updates and deletes services by this column.
     */
    @Column(name = "tenant_id", nullable = false)
    private Long tenantId;

    /**
     * Eager; left out of equals, hashCode and toString so they stay within this row's own columns.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "binlog_cluster_id")
    private BinlogClusterEntity binlogCluster;

    @Column(name = "binlog_instance_name")
    private String binlogInstanceName;

    @Column(name = "sys_user_name")
    private String sysUserName;

    /**
     * Raw JSON with no typed getter; the repository's updateInstanceInfo overwrites it by tenant.
     */
    @Column(name = "instance_info")
    private String instanceInfoJson;

    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private TenantBinlogServiceStatus status;

    @Column(name = "creator_id")
    private Long creatorId;

    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(name = "update_time", insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Inverse side of the link entity's service field, read eagerly with one extra select and in
     * no set order. It has no cascade, so adding to this list alone creates no link rows.
     * Builder.Default keeps it non-null for builder-made objects.
     */
    @Builder.Default
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @OneToMany(mappedBy = "service", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private List<ObTenantBinlogServiceObproxyClusterEntity> obproxyClusters = new ArrayList<>();
}

/*
 * JPA entity for ob_tenant rows, with Lombok accessors, a builder and equality based on the id
 * alone. It links eagerly to its cluster through cluster_id. Small helpers derive the cluster id
 * and tenant traits from the fields, and each helper tolerates null values.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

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
 * A tenant of an OB cluster.
 */
@Entity
@Table(name = "ob_tenant")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class ObTenantEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @EqualsAndHashCode.Include
    private Long id;

    private Long obTenantId;

    private String name;

    @Enumerated(EnumType.STRING)
    private TenantMode mode;

    @Enumerated(EnumType.STRING)
    private TenantRole role;

    @Enumerated(EnumType.STRING)
    private TenantStatus status;

    /**
     * The Java name differs from the column, so the explicit zone_list mapping is needed; without
     * it the field would map to a column named after zoneListStr.
     */
    @Column(name = "zone_list")
    private String zoneListStr;

    private String locality;

    private String primaryZone;

    private Boolean locked;

    private String serviceName;

    @Enumerated(EnumType.STRING)
    private ServiceNameStatus serviceNameStatus;

    private String description;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime updateTime;

    /**
     * Owning side of cluster_id, which ObClusterEntity.tenants reads through mappedBy "obCluster".
     * Renaming this field breaks that mapping.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "cluster_id")
    @ToString.Exclude
    private ObClusterEntity obCluster;

    /**
     * The metadb id of the tenant's cluster.
     */
    public Long getClusterId() {
        // Returns null when no cluster is linked instead of throwing.
        return obCluster == null ? null : obCluster.getId();
    }

    public boolean isPrimary() {
        // A null role counts as primary. Only a non-null role other than PRIMARY gives false.
        return role == null || role == TenantRole.PRIMARY;
    }

    /**
     * The sys tenant, whose OB tenant id is always 1.
     */
    public boolean isSys() {
        // Calling equals on a boxed 1 compares by value and returns false for a null obTenantId.
        // Comparing with == against a Long would test object identity instead.
        return Long.valueOf(1L).equals(obTenantId);
    }

    public boolean isOracleMode() {
        // Returns false when mode is null.
        return mode == TenantMode.ORACLE;
    }
}

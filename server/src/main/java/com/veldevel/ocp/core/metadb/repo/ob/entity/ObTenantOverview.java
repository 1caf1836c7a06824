package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of ob_tenant rows for overviews and reports; clusterId is the metadb id of the
 * tenant's cluster.
 */
@Entity
@Immutable
@Table(name = "ob_tenant")
@Data
@NoArgsConstructor
public class ObTenantOverview {
    @Id
    private Long id;
    @Column(name = "cluster_id")
    private Long clusterId;
    private Long obTenantId;
    private String name;
    private String mode;
    private String role;
    private String status;
    private OffsetDateTime createTime;
}

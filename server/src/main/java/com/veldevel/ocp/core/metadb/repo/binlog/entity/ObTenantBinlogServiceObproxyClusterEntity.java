/*
 * Maps one link row joining a tenant binlog service to an obproxy cluster; the obproxy cluster is
 * held as an id and a stored name, not as a mapped entity.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * Link between a tenant binlog service and an obproxy cluster that routes binlog requests to it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_tenant_binlog_service_obproxy_cluster")
public class ObTenantBinlogServiceObproxyClusterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side that writes service_id; loaded eagerly and left out of equals, hashCode and
     * toString so they do not walk back into the service.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "service_id")
    private ObTenantBinlogServiceEntity service;

    /**
     * Required; the link repository looks up service ids by this value.
     */
    @Column(name = "obproxy_cluster_id", nullable = false)
    private Long obproxyClusterId;

    @Column(name = "obproxy_cluster_name")
    private String obproxyClusterName;

    /**
     * Filled by the database; JPA never writes it.
     */
    @Column(name = "create_time", insertable = false, updatable = false)
    private OffsetDateTime createTime;
}

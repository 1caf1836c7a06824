/*
 * JPA entity for obproxy_ob_link rows, with Lombok accessors, a builder and constructors. Each row
 * ties one obproxy cluster to an OB cluster, holding plain ids and a name rather than JPA
 * relations.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An obproxy cluster's link to an OB cluster it serves.
 */
@Entity
@Table(name = "obproxy_ob_link")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLinkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This field is what writes obproxy_proxy_cluster_id; ObproxyClusterEntity.obLinks reads that
     * same column but never writes it.
     */
    @Column(name = "obproxy_cluster_id")
    private Long obproxyClusterId;

    /**
     * The metadb id of the linked OB cluster.
     */
    private Long clusterId;

    /**
     * ObLinkRepository.findByClusterName searches on this column.
     */
    private String clusterName;

    /**
     * A separate value from clusterId, which holds the metadb id.
     */
    private Long obClusterId;

    @Column(insertable = false, updatable = false)
    private OffsetDateTime createTime;
}

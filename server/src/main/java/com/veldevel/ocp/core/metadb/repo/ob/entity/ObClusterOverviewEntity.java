/*
 * Immutable JPA entity mapped onto the same ob_cluster table as ObClusterEntity, with only a few
 * columns. Hibernate does not write changes made to it. type and status are raw strings with no
 * enum conversion.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of ob_cluster rows for overviews and reports.
 */
@Entity
@Immutable
@Table(name = "ob_cluster")
@Data
@NoArgsConstructor
public class ObClusterOverviewEntity {
    @Id
    private Long id;
    private String name;
    private Long obClusterId;
    private String type;
    private String status;
    private String obVersion;
    private OffsetDateTime createTime;
}

/*
 * JPA entity for obproxy_parameter_meta_version_association rows. Each row pairs a parameter meta
 * id with a version range string.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which obproxy versions a parameter meta applies to.
 */
@Entity
@Table(name = "obproxy_parameter_meta_version_association")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyParameterMetaVersionAssociationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A single string, where the OB counterpart stores one version.
     */
    private String versionRange;

    /**
     * A plain id, not a JPA relation, so there is no join and no cascade.
     */
    private Long parameterMetaId;
}

/*
 * JPA entity for iam_organization rows, with Lombok accessors, a builder and constructors.
 */
package com.veldevel.ocp.core.metadb.repo.organization.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An organization users and resources belong to (table iam_organization). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "iam_organization")
public class OrganizationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "external_id")
    private String externalId;

    /**
     * The parent is referenced by its external id string, not by a foreign key.
     */
    @Column(name = "parent_external_id")
    private String parentExternalId;

    @Column(name = "description")
    private String description;
}

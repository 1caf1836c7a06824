/*
 * JPA entity for iam_organization_resource rows, each linking an organization id to a resource
 * given by its type and id.
 */
package com.veldevel.ocp.core.metadb.repo.organization;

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

/** A resource owned by an organization (table iam_organization_resource). */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "iam_organization_resource")
public class OrganizationResourceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "organization_id")
    private Long organizationId;

    /**
     * resourceType is a string and resourceId a plain id with no JPA relation, so rows can refer
     * to any kind of resource.
     */
    @Column(name = "resource_type")
    private String resourceType;

    @Column(name = "resource_id")
    private Long resourceId;
}

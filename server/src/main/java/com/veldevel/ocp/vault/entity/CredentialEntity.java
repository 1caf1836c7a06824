/*
 * Maps one row of vault_credential for JPA, with Lombok generating accessors, equals/hashCode, a
 * builder and both constructors; the database assigns id on insert through an identity column.
 */
package com.veldevel.ocp.vault.entity;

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

/**
 * One stored secret, found by its namespace and its labels string.
 */
@Entity
@Table(name = "vault_credential")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CredentialEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "namespace")
    private String namespace;

    @Column(name = "labels")
    private String labels;

    /**
     * The secret is held as a single string column; this entity neither encodes nor checks it.
     */
    @Column(name = "value")
    private String value;
}

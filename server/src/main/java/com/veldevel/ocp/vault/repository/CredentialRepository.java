/*
 * Spring Data JPA repository for credential entities with Long ids, whose query methods are
 * derived from their names.
 */
package com.veldevel.ocp.vault.repository;

import com.veldevel.ocp.vault.entity.CredentialEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CredentialRepository extends JpaRepository<CredentialEntity, Long> {
    /**
     * Namespace must equal ns, while labels is matched with SQL LIKE, so any % or _ wildcards come
     * from the caller.
     */
    List<CredentialEntity> findAllByNamespaceAndLabelsLike(String ns, String labels);

    /**
     * Exact match on both columns; empty Optional when nothing matches, and Spring Data throws if
     * several rows match.
     */
    Optional<CredentialEntity> findByNamespaceAndLabels(String ns, String labels);
}

/*
 * Spring Data JPA repository for SSO integration entities keyed by a Long id; findByName is a
 * derived query that backs name uniqueness checks and lookups by name.
 */
package com.veldevel.ocp.security.repository;

import com.veldevel.ocp.security.entity.SsoIntegrationEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SsoIntegrationRepository extends JpaRepository<SsoIntegrationEntity, Long> {

    Optional<SsoIntegrationEntity> findByName(String name);
}

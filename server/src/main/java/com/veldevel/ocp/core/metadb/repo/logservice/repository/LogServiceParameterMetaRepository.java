/*
 * Reads parameter metadata by scope and by name; scope and effectMode are plain strings, so
 * callers must pass the exact stored text.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceParameterMetaEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogServiceParameterMetaRepository extends JpaRepository<LogServiceParameterMetaEntity, Long> {

    List<LogServiceParameterMetaEntity> findByScope(String scope);

    Optional<LogServiceParameterMetaEntity> findByNameAndScope(String name, String scope);

    /**
     * True when a row with this name and scope exists whose effectMode is not equal to the given
     * value.
     */
    boolean existsByNameAndScopeAndEffectModeNot(String name, String scope, String effectMode);
}

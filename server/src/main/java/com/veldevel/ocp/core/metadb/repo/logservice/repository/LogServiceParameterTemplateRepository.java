/*
 * Loads parameter templates by id, by specification or by exact name; saving a template here also
 * saves its items by cascade.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceParameterTemplateEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface LogServiceParameterTemplateRepository extends JpaRepository<LogServiceParameterTemplateEntity, Long>,
        JpaSpecificationExecutor<LogServiceParameterTemplateEntity> {

    /**
     * Empty when no template has the name; if names repeat, more than one match throws.
     */
    Optional<LogServiceParameterTemplateEntity> findByNameEquals(String name);
}

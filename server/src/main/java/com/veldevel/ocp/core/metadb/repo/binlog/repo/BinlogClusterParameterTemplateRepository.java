/*
 * Repository for parameter templates that also takes JPA Specifications for dynamic filtering,
 * plus lookups by exact name and by the built-in flag.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterParameterTemplateEntity;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

import org.springframework.stereotype.Repository;

@Repository
public interface BinlogClusterParameterTemplateRepository extends JpaRepository<BinlogClusterParameterTemplateEntity, Long>, JpaSpecificationExecutor<BinlogClusterParameterTemplateEntity> {

    /**
     * Derived query on exact name; if more than one template has the name, Spring Data raises an
     * error rather than picking one.
     */
    Optional<BinlogClusterParameterTemplateEntity> findByNameEquals(String name);

    /**
     * Returns every template whose builtIn flag is true, in no set order.
     */
    @Query("select t from BinlogClusterParameterTemplateEntity t where t.builtIn = true")
    List<BinlogClusterParameterTemplateEntity> findAllBuiltInTemplates();
}

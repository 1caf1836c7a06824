/*
 * Repository for ObproxyClusterEntity. It supports Specification-based criteria queries as well as
 * CRUD, plus an id list and a lookup by name.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long>,
        JpaSpecificationExecutor<ObproxyClusterEntity> {

    /**
     * Ids only, in ascending order.
     */
    @Query("SELECT c.id FROM ObproxyClusterEntity c ORDER BY c.id")
    List<Long> findAllIds();

    /**
     * Returns an empty Optional when no row matches and throws if several rows share the name.
     */
    Optional<ObproxyClusterEntity> findByName(String name);
}

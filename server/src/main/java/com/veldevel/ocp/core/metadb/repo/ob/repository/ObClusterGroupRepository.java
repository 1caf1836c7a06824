/*
 * Spring Data repository for ObClusterGroupEntity that adds name-based lookup and delete to the
 * inherited CRUD methods.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterGroupEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ObClusterGroupRepository extends JpaRepository<ObClusterGroupEntity, Long> {

    /**
     * Derived query on name. It returns an empty Optional when no row matches and throws if more
     * than one row does.
     */
    Optional<ObClusterGroupEntity> findByName(String name);

    /**
     * JPQL bulk delete that skips entity loading and lifecycle, so entities already loaded stay in
     * memory. It returns the number of rows removed, 0 when none match.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM ObClusterGroupEntity g WHERE g.name = :name")
    int deleteByName(@Param("name") String name);
}

/*
 * Repository for ObproxyServerEntity with only the inherited CRUD and paging methods.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyServerRepository extends JpaRepository<ObproxyServerEntity, Long> {
}

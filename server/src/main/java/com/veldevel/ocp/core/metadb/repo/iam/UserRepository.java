/*
 * Spring Data access to user rows, with lookup by username.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends JpaRepository<UserEntity, Long> {

    /**
     * Empty when no user has this exact name.
     */
    Optional<UserEntity> findByUsername(String username);
}

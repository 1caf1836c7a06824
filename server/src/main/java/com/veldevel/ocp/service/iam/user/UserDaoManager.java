/*
 * Resolves a user id to its username through the user repository.
 */
package com.veldevel.ocp.service.iam.user;

import java.util.Optional;

import org.springframework.stereotype.Component;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;

@Component
public class UserDaoManager {

    private final UserRepository userRepository;

    public UserDaoManager(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * A null id yields an empty result without querying the repository, and so does an id with no
     * matching user row.
     */
    public Optional<String> getUsername(Long userId) {
        if (userId == null) {
            return Optional.empty();
        }
        return userRepository.findById(userId).map(UserEntity::getUsername);
    }
}

package com.veldevel.ocp.service.util;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.CurrentUser;
import com.veldevel.ocp.core.security.OcpSecurityContext;
import com.veldevel.ocp.core.util.BeanUtils;

public final class AuthUtils {

    private AuthUtils() {}

    /**
     * Makes the current thread act for the named user (e.g. a pool thread working for a request). An unknown
     * name acts without a user id.
     */
    public static void asUser(String userName) {
        if (userName == null) {
            OcpSecurityContext.clear();
            return;
        }
        if (CurrentUser.ADMIN.getName().equals(userName)) {
            OcpSecurityContext.set(CurrentUser.ADMIN);
            return;
        }
        Long id = BeanUtils.getBean(UserRepository.class).findByUsername(userName).map(UserEntity::getId)
                .orElse(null);
        OcpSecurityContext.set(new CurrentUser(id, userName));
    }
}

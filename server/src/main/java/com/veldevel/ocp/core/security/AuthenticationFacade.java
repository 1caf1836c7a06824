package com.veldevel.ocp.core.security;

import org.springframework.stereotype.Component;

/**
 * Who the current request or task acts for: the user of the security context, else the built-in admin.
 */
@Component
public class AuthenticationFacade {

    public CurrentUser currentUser() {
        CurrentUser user = OcpSecurityContext.get();
        return user == null ? CurrentUser.ADMIN : user;
    }

    public Long currentUserId() {
        return currentUser().getId();
    }

    public String currentUserName() {
        return currentUser().getName();
    }

    public boolean isAdmin() {
        return CurrentUser.ADMIN.getName().equals(currentUser().getName());
    }
}

package com.veldevel.ocp.core.security;

import org.springframework.stereotype.Component;

/**
 * Permission checks of the current user: the built-in admin holds every permission, other users those of
 * the resources their organization owns (see ResourceFilterHelper).
 */
@Component
public class AuthorizationFacade {

    private final AuthenticationFacade authenticationFacade;

    public AuthorizationFacade(AuthenticationFacade authenticationFacade) {
        this.authenticationFacade = authenticationFacade;
    }

    public boolean isAdmin() {
        return authenticationFacade.isAdmin();
    }
}

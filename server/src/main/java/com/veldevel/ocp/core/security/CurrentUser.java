package com.veldevel.ocp.core.security;

import lombok.AllArgsConstructor;
import lombok.Value;

/** The user a thread acts for. */
@Value
@AllArgsConstructor
public class CurrentUser {

    /** The built-in administrator, who acts when no user is set. */
    public static final CurrentUser ADMIN = new CurrentUser(1L, "admin");

    Long id;
    String name;
}

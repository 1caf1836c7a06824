package com.veldevel.ocp.core.security;

/**
 * The user the current thread acts for. Unset means the built-in admin; pool threads set it themselves
 * (AuthUtils.asUser).
 */
public final class OcpSecurityContext {

    private static final ThreadLocal<CurrentUser> USER = new ThreadLocal<>();

    private OcpSecurityContext() {}

    public static CurrentUser get() {
        return USER.get();
    }

    public static void set(CurrentUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }

    public static void clear() {
        USER.remove();
    }
}

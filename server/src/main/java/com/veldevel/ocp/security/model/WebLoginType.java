/*
 * Login modes reported to the web client; containsLocal is true for LOCAL and SSO_WITH_LOCAL only.
 */
package com.veldevel.ocp.security.model;

public enum WebLoginType {
    DEFAULT, LOCAL, SSO, SSO_WITH_LOCAL;

    public boolean containsLocal() {
        return this == LOCAL || this == SSO_WITH_LOCAL;
    }
}

/*
 * Editions a build can be; OcpBuildInfo parses ocp.edition into one after trimming and
 * uppercasing.
 */
package com.veldevel.ocp.core.info;

public enum OcpEdition {
    COMMUNITY, ENTERPRISE
}

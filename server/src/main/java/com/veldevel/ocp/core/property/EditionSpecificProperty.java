package com.veldevel.ocp.core.property;

/**
 * Names that depend on the product edition.
 */
public final class EditionSpecificProperty {

    private static final String OCP_AGENT_NAME = "ocp-agent-ce";

    private EditionSpecificProperty() {}

    /** The package name of the host agent. */
    public static String getOcpAgentName() {
        return OCP_AGENT_NAME;
    }
}

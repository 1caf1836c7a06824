package com.veldevel.ocp.security.model;

/**
 * The protocol-specific part of an SSO config. Its concrete class follows the config's SsoType.
 */
public abstract class SsoParameter {
}

/*
 * Empty marker interface that the credential store takes as its lookup argument.
 */
package com.veldevel.ocp.vault.model;

public interface SecretLabels {}

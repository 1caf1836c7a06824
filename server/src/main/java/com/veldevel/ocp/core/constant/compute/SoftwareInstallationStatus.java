package com.veldevel.ocp.core.constant.compute;

/**
 * State of a software package on one host.
 */
public enum SoftwareInstallationStatus {
    INSTALLING,
    INSTALLED
}

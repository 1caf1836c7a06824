/*
 * Category on each ConfigKey: REBOOT for the monitordb keys, RUNTIME for site URLs.
 */
package com.veldevel.ocp.ha.maz.constants;

public enum ConfigType {
    REBOOT,

    RUNTIME
}

/*
 * Three host kinds: a dedicated physical machine, virtual machine or container.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostKind {
    DEDICATED_PHYSICAL_MACHINE,
    DEDICATED_VIRTUAL_MACHINE,
    DEDICATED_CONTAINER
}

/*
 * Names the two levels, cluster or tenant, that an item can apply to.
 */
package com.veldevel.ocp.perf.awr.model;

public enum ItemScope {
    CLUSTER,
    TENANT
}

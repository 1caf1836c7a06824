/*
 * Two levels a parameter can apply at: the whole cluster or one tenant.
 */
package com.veldevel.ocp.obsdk.enums;


public enum ParameterScope {
    CLUSTER, TENANT;
}

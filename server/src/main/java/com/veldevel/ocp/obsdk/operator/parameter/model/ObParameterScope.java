/*
 * Tells whether a parameter setting applies to the whole cluster or to a single tenant.
 */
package com.veldevel.ocp.obsdk.operator.parameter.model;


public enum ObParameterScope {
    CLUSTER, TENANT;
}

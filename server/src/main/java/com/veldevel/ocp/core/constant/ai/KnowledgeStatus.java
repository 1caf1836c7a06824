/*
 * Knowledge status enum with one constant, EMBEDDED.
 */
package com.veldevel.ocp.core.constant.ai;

public enum KnowledgeStatus {
    EMBEDDED
}

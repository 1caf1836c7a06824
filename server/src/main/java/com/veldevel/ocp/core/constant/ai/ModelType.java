/*
 * Declares three model kinds: LLM, EMBEDDING and RERANK.
 */
package com.veldevel.ocp.core.constant.ai;

public enum ModelType {
    LLM, EMBEDDING, RERANK
}

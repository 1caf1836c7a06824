package com.veldevel.ocp.ai.model.analyze;

/**
 * What a ScenarioAnalyzer is given: the prompt to use, the question, and fields marked with
 * PromptAttribute.
 */
public interface PromptPayload {

    String getPromptType();

    String getQuery();
}

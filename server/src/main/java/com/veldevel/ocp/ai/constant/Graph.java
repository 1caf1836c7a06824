/*
 * Holds string constants for a chat workflow graph: state keys, node names, and prompt names with
 * their template placeholder names. Nested static classes group them, and every value is a
 * compile-time constant, so other code refers to them by name instead of repeating literal
 * strings.
 */
package com.veldevel.ocp.ai.constant;

public class Graph {

    public static final String WORKFLOW_CONTEXT = "workflow_context";

    /**
     * Keys under which values are stored in the graph's state.
     */
    public static class StateKey {

        public static final String RUNTIME_ID = "runtime_id";

        /**
         * Aliases the outer constant, so Graph.WORKFLOW_CONTEXT and StateKey.WORKFLOW_CONTEXT
         * always hold the same string.
         */
        public static final String WORKFLOW_CONTEXT = Graph.WORKFLOW_CONTEXT;

        public static final String INTENTION = "intention";

        public static final String RECOGNITION_COMPONENTS = "recognition_components";

    }

    /**
     * Node identifiers; all eleven values are distinct strings.
     */
    public static class Node {

        public static final String CHAT_START = "chat_start";

        public static final String CHAT_END = "chat_end";

        public static final String INTENTION_CLASSIFIER = "intention_classifier";
        public static final String COMPONENT_CLASSIFIER = "component_classifier";

        public static final String REJECT_ANSWER = "reject_answer";
        public static final String FINAL_ANSWER = "final_answer";
        public static final String ANSWER_RECORD = "answer_record";
        public static final String DOCUMENT_RETRIEVAL = "document_retrieval";
        public static final String RELATED_QUESTION_ANALYSIS = "related_question_analysis";
        public static final String REFERENCE_DOC = "reference_doc";
        public static final String RELATED_QUESTION = "related_question";

    }

    public static class Prompt {

        /**
         * Upper-case values name prompts, while the lower-case *_PLACEHOLDER values name variables
         * inside prompt templates.
         */
        public static final String INTENTION_CLASSIFIER = "INTENTION_CLASSIFIER";
        public static final String COMPONENT_RECOGNITION = "COMPONENT_RECOGNITION";
        public static final String HISTORY_PLACEHOLDER = "history";
        public static final String LOCALE_PLACEHOLDER = "locale";
        public static final String DOCUMENTS_PLACEHOLDER = "documents";
        public static final String COMPONENTS_PLACEHOLDER = "knowledge_components";

        public static final String FINAL_ANSWER = "FINAL_ANSWER";

        public static final String RELATED_QUESTION = "RELATED_QUESTION";
        public static final String QUESTION_COUNT_PLACEHOLDER = "question_count";
        public static final String CURRENT_QUESTION_PLACEHOLDER = "current_question";
        public static final String FINAL_ANSWER_PLACEHOLDER = "final_answer";

    }

}

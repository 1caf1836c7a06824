package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SplitMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Template}. Steps run in the order they are added; each step starts after every
 * branch of the step before it has finished.
 */
public class TemplateBuilder {

    private String name;
    private final List<Template.Node> nodes = new ArrayList<>();
    private boolean prohibitRollback;

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder addNode(Subtask subtask) {
        return andThen(subtask);
    }

    public TemplateBuilder andThen(Subtask subtask) {
        return add(subtask.getName(), subtask, null, SplitMethod.PARALLEL);
    }

    /** The step runs under the given instance name (SUB_TASK_INSTANCE_NAME in its context). */
    public TemplateBuilder andThen(String instanceName, Subtask subtask) {
        return add(instanceName, subtask, null, SplitMethod.PARALLEL);
    }

    /** One branch per element of the context list under the key, run in parallel. */
    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey) {
        return andThen(subtask, splitKey.getValue());
    }

    public TemplateBuilder andThen(Subtask subtask, String splitKey) {
        return add(subtask.getName(), subtask, splitKey, SplitMethod.PARALLEL);
    }

    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey, SplitMethod splitMethod) {
        return andThen(subtask, splitKey.getValue(), splitMethod);
    }

    public TemplateBuilder andThen(Subtask subtask, String splitKey, SplitMethod splitMethod) {
        return add(subtask.getName(), subtask, splitKey, splitMethod);
    }

    /** Adds the split step only when the condition holds. */
    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey, boolean condition) {
        return condition ? andThen(subtask, splitKey) : this;
    }

    /** Adds the step only when the condition holds. */
    public TemplateBuilder andThen(Subtask subtask, boolean condition) {
        return condition ? andThen(subtask) : this;
    }

    /** True: a failed flow is not rolled back. */
    public TemplateBuilder prohibitRollback(boolean prohibitRollback) {
        this.prohibitRollback = prohibitRollback;
        return this;
    }

    public Template build() {
        return new Template(name, new ArrayList<>(nodes), prohibitRollback);
    }

    private TemplateBuilder add(String instanceName, Subtask subtask, String splitKey, SplitMethod splitMethod) {
        nodes.add(new Template.Node(subtask, instanceName, splitKey, splitMethod));
        return this;
    }
}

package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.SplitMethod;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A flow: named steps run in order. A step split over a context list runs once per element.
 */
@Getter
@AllArgsConstructor
public class Template {

    private final String name;
    private final List<Node> nodes;
    private final boolean prohibitRollback;

    /**
     * One step: the subtask, the name it runs under, and the list key it is split over (null for
     * none).
     */
    @Getter
    @AllArgsConstructor
    public static class Node {
        private final Subtask subtask;
        private final String instanceName;
        private final String splitKey;
        private final SplitMethod splitMethod;
    }
}

/*
 * Carries the id, name and state of a flow instance; Lombok supplies accessors, equality, a
 * builder and both constructors.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A submitted flow, as returned at submission.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstance {
    private Long id;
    private String name;
    private TaskState state;
}

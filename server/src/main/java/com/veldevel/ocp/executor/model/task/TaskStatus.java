package com.veldevel.ocp.executor.model.task;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of an async agent task: result holds what the task returned once finished.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskStatus {
    private boolean finished;
    private boolean success;
    private JsonNode result;
    private String err;
}

/*
 * Carries only the token that identifies an asynchronous task.
 */
package com.veldevel.ocp.executor.model.task;

import lombok.Data;

@Data
public class AsyncTaskRequest {

    private String taskToken;

}

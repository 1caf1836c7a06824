/*
 * Holds the token that identifies an asynchronous task, created through Lombok's builder or its
 * constructors.
 */
package com.veldevel.ocp.executor.model.task;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AsyncTaskResult {

    private String taskToken;

}

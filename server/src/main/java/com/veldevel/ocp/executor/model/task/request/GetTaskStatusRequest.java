/*
 * Holds one task token string, with Lombok-generated accessors, equality, builder and
 * constructors.
 */
package com.veldevel.ocp.executor.model.task.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GetTaskStatusRequest {

    /**
     * Stays null when the builder or no-args constructor leaves it unset.
     */
    private String taskToken;
}

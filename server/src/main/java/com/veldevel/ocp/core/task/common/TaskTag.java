package com.veldevel.ocp.core.task.common;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names the object a task works on; stored with the task instance.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskTag {
    private TaskObjectType objectType;
    private Long objectId;
    private String objectName;
}

package com.veldevel.ocp.core.thread.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Settings of a named task executor; unset sizes default to the machine's processors, the queue to unbounded. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskExecutorConfig {

    private String name;
    private Integer corePoolSize;
    private Integer maxPoolSize;
    private Integer queueCapacity;
    private Integer keepAliveSeconds;
}

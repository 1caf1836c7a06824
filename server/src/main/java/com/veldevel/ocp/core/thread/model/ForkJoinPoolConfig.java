/*
 * Name and parallelism for newForkJoinPool; a null parallelism means one thread per available
 * processor.
 */
package com.veldevel.ocp.core.thread.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Settings of a named fork-join pool. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ForkJoinPoolConfig {

    private String name;
    private Integer parallelism;
}

package com.veldevel.ocp.core.task.common;

import lombok.Getter;
import lombok.Setter;

/**
 * The context a scheduled flow starts with. Concurrency caps how many branches of a parallel step
 * run at once (0 means no cap).
 */
@Getter
@Setter
public class Argument extends Context {
    private int concurrency;
}

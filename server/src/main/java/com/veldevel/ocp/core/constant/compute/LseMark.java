package com.veldevel.ocp.core.constant.compute;

/**
 * Whether a package is built for LSE (the ".lse" mark before the architecture in its file name).
 */
public enum LseMark {
    LSE,
    NONE
}

package com.veldevel.ocp.common.lang.pattern;

import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

/** Runs code and swallows its failure. */
@Slf4j
public final class Quietly {

    private Quietly() {}

    /** The call's result, or the fallback when it throws (logged at warn). */
    public static <T> T callOrElse(Callable<T> callable, T fallback) {
        try {
            return callable.call();
        } catch (Exception e) {
            log.warn("quiet call failed, use fallback: {}", e.toString());
            return fallback;
        }
    }
}

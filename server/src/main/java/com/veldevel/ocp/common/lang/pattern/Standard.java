package com.veldevel.ocp.common.lang.pattern;

import java.util.function.Consumer;

/** Kotlin-style scope helpers. */
public final class Standard {

    private Standard() {}

    /** Runs the block on the object and returns the object. */
    public static <T> T apply(T object, Consumer<? super T> block) {
        block.accept(object);
        return object;
    }
}

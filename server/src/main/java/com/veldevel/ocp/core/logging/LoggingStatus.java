package com.veldevel.ocp.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Implemented by the status enums of a logging module; the module number is given by {@link Module}.
 */
public interface LoggingStatus {

    /** The number of the module a status enum belongs to. */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Module {
        int num();
    }

    /** The general logger of the module the class is annotated with. */
    static LoggingModule moduleGeneral(Class<?> statusClass) {
        Module module = statusClass.getAnnotation(Module.class);
        int num = module == null ? 0 : module.num();
        return new LoggingModule(num, statusClass.getSimpleName());
    }
}

/*
 * Field annotation kept at runtime, so the placeholder name can be read by reflection while the
 * program runs.
 */
package com.veldevel.ocp.ai.model.analyze;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the prompt placeholder a PromptPayload field fills.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Documented
public @interface PromptAttribute {
    /**
     * Required element, as it has no default.
     */
    String value();
}

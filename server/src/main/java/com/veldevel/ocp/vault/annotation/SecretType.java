/*
 * Marks a type with a required namespace; runtime retention lets reflection read it.
 */
package com.veldevel.ocp.vault.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface SecretType {
    /**
     * Required and has no default, so each annotated type must supply its namespace.
     */
    String namespace();
}

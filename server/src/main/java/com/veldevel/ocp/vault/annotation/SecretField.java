/*
 * Marks fields with a required secret name; runtime retention lets reflection read it.
 */
package com.veldevel.ocp.vault.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
@Documented
public @interface SecretField {
    // Required and has no default, so every use of the annotation must set it.
    String name();
}

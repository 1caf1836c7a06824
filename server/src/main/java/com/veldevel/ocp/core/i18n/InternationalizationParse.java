package com.veldevel.ocp.core.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String field that holds a message key (or plain text); in a response body it is replaced by its text
 * in the request's locale (see {@link InternationalizationResponseAdvice}).
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InternationalizationParse {
}

package com.veldevel.ocp.core.cache.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Caches the method's result under (namespace, identifier), identifier being a SpEL expression over the
 * parameters (e.g. "#clusterId"). Entries live until {@code CacheEventPublisher.cleanCache} clears them or
 * expireSeconds pass.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OcpCache {

    String namespace();

    String identifier();

    long expireSeconds() default 600;
}

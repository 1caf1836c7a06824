/*
 * Wraps each @OcpCache method: the identifier expression is evaluated against the call's
 * arguments, the namespace's Caffeine cache is created on first use, and a hit returns without
 * running the method. A miss runs the method and stores its result with the annotation's expiry,
 * while onClean removes one key or a whole namespace when a CacheCleanEvent arrives. Concurrent
 * misses on one key each run the method, and the later store replaces the earlier one.
 */
package com.veldevel.ocp.core.cache.aspect;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.event.EventListener;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.stereotype.Component;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.veldevel.ocp.core.cache.annotation.OcpCache;
import com.veldevel.ocp.core.cache.event.CacheCleanEvent;
import com.veldevel.ocp.core.cache.model.CacheKey;

/**
 * Serves {@link OcpCache} methods from an in-memory cache per namespace; {@link CacheCleanEvent}s drop entries.
 * Results are cached as returned (null included); a method that throws caches nothing.
 */
@Aspect
@Component
public class OcpCacheAspect {

    /**
     * Caffeine cannot hold null values, so a null result is stored as this marker and turned back
     * into null on a hit.
     */
    private static final Object NULL = new Object();

    /**
     * One cache per namespace, each capped at 10,000 entries.
     */
    private final Map<String, Cache<String, Object>> caches = new ConcurrentHashMap<>();
    private final ExpressionParser parser = new SpelExpressionParser();
    private final DefaultParameterNameDiscoverer nameDiscoverer = new DefaultParameterNameDiscoverer();

    @Around("@annotation(ocpCache)")
    public Object around(ProceedingJoinPoint joinPoint, OcpCache ocpCache) throws Throwable {
        String identifier = identifier(joinPoint, ocpCache);
        Cache<String, Object> cache = cache(ocpCache.namespace(), ocpCache.expireSeconds());
        Object cached = cache.getIfPresent(identifier);
        if (cached != null) {
            return cached == NULL ? null : cached;
        }
        Object result = joinPoint.proceed();
        // Entries take the annotation's expireSeconds through the variable-expiry policy, which is
        // present because the builder sets expireAfter.
        cache.policy().expireVariably().get().put(identifier, result == null ? NULL : result,
                ocpCache.expireSeconds(), TimeUnit.SECONDS);
        return result;
    }

    @EventListener
    public void onClean(CacheCleanEvent event) {
        CacheKey key = event.getKey();
        Optional.ofNullable(caches.get(key.getNamespace())).ifPresent(c -> {
            // A null identifier clears the whole namespace; a namespace with no cache yet is
            // ignored.
            if (key.getIdentifier() == null) {
                c.invalidateAll();
            } else {
                c.invalidate(key.getIdentifier());
            }
        });
    }

    private Cache<String, Object> cache(String namespace, long expireSeconds) {
        // The cache is built by the first call in a namespace, and expireAfterCreate keeps that
        // call's expireSeconds.
        return caches.computeIfAbsent(namespace, n -> Caffeine.newBuilder()
                .expireAfter(new Expiry<String, Object>() {
                    @Override
                    public long expireAfterCreate(String key, Object value, long currentTime) {
                        return TimeUnit.SECONDS.toNanos(expireSeconds);
                    }

                    @Override
                    public long expireAfterUpdate(String key, Object value, long currentTime, long currentDuration) {
                        return currentDuration;
                    }

                    @Override
                    public long expireAfterRead(String key, Object value, long currentTime, long currentDuration) {
                        return currentDuration;
                    }
                })
                .maximumSize(10_000)
                .build());
    }

    private String identifier(ProceedingJoinPoint joinPoint, OcpCache ocpCache) {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(joinPoint.getTarget(), method,
                joinPoint.getArgs(), nameDiscoverer);
        Object value = parser.parseExpression(ocpCache.identifier()).getValue(context);
        // String.valueOf turns the value into the key: clusterId 5 gives "5" and a null value
        // gives "null", so a Long 5 and a String "5" share one entry.
        return String.valueOf(value);
    }
}

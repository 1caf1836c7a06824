/*
 * Per-entry Caffeine expiry. expireAfterCreate and expireAfterUpdate both call expiration, which
 * tests the value against the predicate and returns the short or normal Duration in nanoseconds.
 * expireAfterRead returns the time left unchanged, so reads never extend an entry. The private
 * constructor leaves Builder as the only way to get an instance.
 */
package com.veldevel.ocp.perf.sql.util;

import com.github.benmanes.caffeine.cache.Expiry;

import java.time.Duration;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

/**
 * Caffeine expiry that gives values matching {@code condition} the short expiration and all
 * others the normal one, counted from creation or the last update.
 */
@Slf4j
public class ConditionalExpiry<K, V> implements Expiry<K, V> {

    private final Duration normalExpiration;
    private final Duration shortExpiration;
    private final Predicate<V> condition;
    private final boolean logging;

    private ConditionalExpiry(Duration normalExpiration, Duration shortExpiration, Predicate<V> condition,
            boolean logging) {
        this.normalExpiration = normalExpiration;
        this.shortExpiration = shortExpiration;
        this.condition = condition;
        this.logging = logging;
    }

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    private long expiration(K key, V value) {
        // A null condition counts as no match, so every entry gets normalExpiration.
        boolean isShort = condition != null && condition.test(value);
        if (logging && isShort) {
            log.debug("short expiration {} for key {}", shortExpiration, key);
        }
        // Duration.toNanos throws ArithmeticException for durations beyond the long nanosecond
        // range, about 292 years.
        return (isShort ? shortExpiration : normalExpiration).toNanos();
    }

    @Override
    public long expireAfterCreate(K key, V value, long currentTime) {
        return expiration(key, value);
    }

    @Override
    public long expireAfterUpdate(K key, V value, long currentTime, long currentDuration) {
        return expiration(key, value);
    }

    @Override
    public long expireAfterRead(K key, V value, long currentTime, long currentDuration) {
        return currentDuration;
    }

    public static class Builder<K, V> {
        /**
         * These defaults apply when the setter is never called: 10 minutes normal, 1 minute short.
         */
        private Duration normalExpiration = Duration.ofMinutes(10);
        private Duration shortExpiration = Duration.ofMinutes(1);
        private Predicate<V> condition;
        private boolean logging;

        public Builder<K, V> normalExpiration(Duration normalExpiration) {
            this.normalExpiration = normalExpiration;
            return this;
        }

        public Builder<K, V> shortExpiration(Duration shortExpiration) {
            this.shortExpiration = shortExpiration;
            return this;
        }

        /**
         * Also fixes the value type to the predicate's.
         */
        @SuppressWarnings("unchecked")
        public <T> Builder<K, T> condition(Predicate<T> condition) {
            // The cast only changes the static type. The same builder comes back, so durations and
            // logging set earlier are kept.
            Builder<K, T> typed = (Builder<K, T>) this;
            typed.condition = condition;
            return typed;
        }

        public Builder<K, V> enableLogging() {
            this.logging = true;
            return this;
        }

        /**
         * Each call makes a new instance from the current settings, so one builder can yield
         * several.
         */
        public ConditionalExpiry<K, V> build() {
            return new ConditionalExpiry<>(normalExpiration, shortExpiration, condition, logging);
        }
    }
}

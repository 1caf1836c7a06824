/*
 * Two-state status enum for a cache entry: CACHING or EXPIRED.
 */
package com.veldevel.ocp.core.cache.constanst;

public enum CacheStatus {
    CACHING, EXPIRED
}

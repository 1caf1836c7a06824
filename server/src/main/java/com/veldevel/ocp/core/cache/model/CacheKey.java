/*
 * Serializable key that pairs a namespace with a text identifier. The of method turns any
 * identifier into text with String.valueOf, so Integer 42 and Long 42L both become "42" and give
 * equal keys under @Data equality. A null identifier stays null rather than becoming "null".
 */
package com.veldevel.ocp.core.cache.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Names a cache entry: namespace and identifier (kept as text). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheKey implements Serializable {

    private String namespace;
    private String identifier;

    public static CacheKey of(String namespace, Object identifier) {
        return new CacheKey(namespace, identifier == null ? null : String.valueOf(identifier));
    }
}

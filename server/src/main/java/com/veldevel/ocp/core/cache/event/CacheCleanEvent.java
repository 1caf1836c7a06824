package com.veldevel.ocp.core.cache.event;

import java.io.Serializable;

import com.veldevel.ocp.core.cache.model.CacheKey;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Tells every node to drop a cache entry. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheCleanEvent implements Serializable {

    private CacheKey key;
}

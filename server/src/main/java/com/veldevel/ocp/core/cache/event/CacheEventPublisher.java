/*
 * Wraps a CacheKey in a CacheCleanEvent and passes it to the injected DistributedEventPublisher,
 * which carries it to the nodes. The publisher comes in through the constructor and is kept final.
 * cleanCache adds no logic beyond building the event.
 */
package com.veldevel.ocp.core.cache.event;

import org.springframework.stereotype.Component;

import com.veldevel.ocp.core.cache.model.CacheKey;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;

/**
 * Clears {@code @OcpCache} entries on every node.
 */
@Component
public class CacheEventPublisher {

    private final DistributedEventPublisher distributedEventPublisher;

    public CacheEventPublisher(DistributedEventPublisher distributedEventPublisher) {
        this.distributedEventPublisher = distributedEventPublisher;
    }

    public void cleanCache(CacheKey key) {
        distributedEventPublisher.publishEvent(new CacheCleanEvent(key));
    }
}

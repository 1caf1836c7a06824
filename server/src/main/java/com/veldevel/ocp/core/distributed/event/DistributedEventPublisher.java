package com.veldevel.ocp.core.distributed.event;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Publishes an event to every node of the platform. This deployment runs one node, so the event is delivered to
 * the listeners of this node (Spring application events).
 */
@Component
public class DistributedEventPublisher {

    private final ApplicationEventPublisher applicationEventPublisher;

    public DistributedEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public void publishEvent(Object event) {
        applicationEventPublisher.publishEvent(event);
    }
}

/*
 * Spring ApplicationEvent that wraps an ObproxyClusterEntity for cluster creation, passing the
 * same entity to the superclass as the event source.
 */
package com.veldevel.ocp.obproxyops.event;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class CreateObproxyClusterEvent extends ApplicationEvent {
    /**
     * This duplicates the source because getSource() returns Object, while this Lombok getter
     * returns the entity already typed.
     */
    private final ObproxyClusterEntity obproxyClusterEntity;

    public CreateObproxyClusterEvent(ObproxyClusterEntity source) {
        super(source);
        this.obproxyClusterEntity = source;
    }

    public static CreateObproxyClusterEvent source(ObproxyClusterEntity obproxyCluster) {
        return new CreateObproxyClusterEvent(obproxyCluster);
    }
}

/*
 * Spring application event announcing that a host is being deleted, carrying its ID as both
 * payload and source.
 */
package com.veldevel.ocp.compute.host.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

public class DeleteHostEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1L;

    @Getter
    private final Long hostId;

    public DeleteHostEvent(Long hostId) {
        // The ID also serves as the event source, so a null ID makes this constructor throw
        // IllegalArgumentException.
        super(hostId);
        this.hostId = hostId;
    }
}

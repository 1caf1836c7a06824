/*
 * A Spring application event that carries nothing but its source, so listeners react to its type
 * alone.
 */
package com.veldevel.ocp.storage.softwarepackage.event;

import org.springframework.context.ApplicationEvent;

public class SoftwarePackageUploadedEvent extends ApplicationEvent {
    public SoftwarePackageUploadedEvent(Object source) {
        super(source);
    }
}

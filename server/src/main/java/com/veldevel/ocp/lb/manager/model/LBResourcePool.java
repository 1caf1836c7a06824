/*
 * Resource pool level of a queried LB tree, holding the resources below it.
 */
package com.veldevel.ocp.lb.manager.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@SuperBuilder
public class LBResourcePool extends LBObject {

    public List<LBResource> lbResources;

    /**
     * Starts the list lazily, so a pool built without resources keeps a null list rather than an
     * empty one.
     */
    public void addResource(LBResource resource) {
        if (lbResources == null) {
            lbResources = new ArrayList<>();
        }
        lbResources.add(resource);
    }
}

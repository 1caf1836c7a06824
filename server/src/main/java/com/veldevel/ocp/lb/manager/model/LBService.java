/*
 * Root of a queried LB tree, holding the instances below the service.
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
public class LBService extends LBObject {

    public List<LBInstance> lbInstances;

    /**
     * Creates the list on first add, so a service built without instances keeps a null list.
     */
    public void addInstance(LBInstance instance) {
        if (lbInstances == null) {
            lbInstances = new ArrayList<>();
        }
        lbInstances.add(instance);
    }
}

/*
 * Instance level of a queried LB tree, holding the resource pools below it.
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
public class LBInstance extends LBObject {

    public List<LBResourcePool> lbResourcePools;

    /**
     * An instance built without pools holds a null list, not an empty one; the list is created on
     * first add.
     */
    public void addResourcePool(LBResourcePool resourcePool) {
        if (lbResourcePools == null) {
            lbResourcePools = new ArrayList<>();
        }
        lbResourcePools.add(resourcePool);
    }
}

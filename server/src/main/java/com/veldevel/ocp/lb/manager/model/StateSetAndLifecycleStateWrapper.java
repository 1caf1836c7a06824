/*
 * Mutable Lombok data holder for one node in a tree of state sets, carrying its current and target
 * state sets alongside its lifecycle state, object type, service type and app name. Nodes link
 * upward through parentId and downward through the children list, which addChild fills.
 */
package com.veldevel.ocp.lb.manager.model;

import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.spi.StateSet;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StateSetAndLifecycleStateWrapper {

    private Long id;

    private Long parentId;

    private String appName;

    private Long externalId;

    private StateSet currentStateSet;

    private LBObjectType objectType;

    /**
     * Stays null until addChild receives a non-null child, unless the builder or the all-arguments
     * constructor sets it directly.
     */
    private List<StateSetAndLifecycleStateWrapper> children;

    private LBLifecycleState lifecycleState;

    private StateSet targetStateSet;

    private String serviceType;


    /**
     * Leaves parentId and children null; the parameter order differs from the field order, with
     * externalId second and appName last.
     */
    public StateSetAndLifecycleStateWrapper(Long id,
                                            Long externalId,
                                            StateSet currentStateSet,
                                            StateSet targetStateSet,
                                            LBObjectType objectType,
                                            LBLifecycleState lifecycleState,
                                            String serviceType,
                                            String appName) {
        this.id = id;
        this.currentStateSet = currentStateSet;
        this.objectType = objectType;
        this.lifecycleState = lifecycleState;
        this.targetStateSet = targetStateSet;
        this.serviceType = serviceType;
        this.externalId = externalId;
        this.appName = appName;
    }

    /**
     * A null child is ignored, and the list is created on the first non-null child, so a leaf
     * keeps children null rather than an empty list. Duplicates are not checked: adding the same
     * child twice stores it twice.
     */
    public void addChild(StateSetAndLifecycleStateWrapper child) {
        if (child == null) {
            return;
        }
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

}

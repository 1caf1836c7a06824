/*
 * Defines the storage contract for load balancer objects (service, instance, resource pool,
 * resource), which are kept as parent-linked rows and handed out as
 * StateSetAndLifecycleStateWrapper trees. Callers write state snapshots with updateObject, delete
 * with removeObject, and read single objects, ancestor chains or whole subtrees back as wrapper
 * trees.
 */
package com.veldevel.ocp.lb.manager.executor;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.model.LBServiceStatement;
import com.veldevel.ocp.lb.manager.model.StateSetAndLifecycleStateWrapper;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.spi.StateSet;

import java.util.List;
import java.util.Optional;

public interface LBObjectManager {
    /**
     * Turns a requested service statement tree into wrappers that pair each object's stored state,
     * when it already exists, with the state the statement asks for.
     */
    StateSetAndLifecycleStateWrapper findAllObject(LBServiceStatement lbServiceStatement);

    /**
     * Both overloads persist one object and return its id; this one takes a StateSet that the
     * implementation converts to JSON first.
     */
    Long updateObject(Long id, Long parentId, Long externalId, LBObjectType objectType, StateSet currentStateSet,
            LBLifecycleState lifecycleState, String serviceType, String appName);

    Long updateObject(Long id, Long parentId, Long externalId, LBObjectType objectType, JsonNode jsonNode,
            LBLifecycleState lifecycleState, String serviceType, String appName);

    void removeObject(Long id);

    /**
     * Returns the root of the chain holding the object with this id, not the object itself, with
     * the object's whole subtree attached.
     */
    StateSetAndLifecycleStateWrapper findObjectChainById(Long id);

    List<StateSetAndLifecycleStateWrapper> findAllRootObject();

    List<StateSetAndLifecycleStateWrapper> findBy(String appName, Long externalId, LBObjectType type);

    List<StateSetAndLifecycleStateWrapper> findBy(Long parentId, Long externalId, LBObjectType type);

    Optional<StateSetAndLifecycleStateWrapper> findById(Long id);

    /**
     * Builds a wrapper from the given values without touching storage.
     */
    StateSetAndLifecycleStateWrapper buildByConfig(Long id, Long parentId, Long externalId, LBObjectType objectType,
            JsonNode jsonNode, LBLifecycleState lifecycleState, String serviceType, String appName);
}

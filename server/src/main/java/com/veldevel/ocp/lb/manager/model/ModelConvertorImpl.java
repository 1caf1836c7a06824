/*
 * Builds the LBService, LBInstance, LBResourcePool and LBResource hierarchy from two kinds of
 * input. The list form walks flat nodes and hangs each one under a parent it finds in the tree
 * built so far. The wrapper form instead recurses down the children each wrapper already holds.
 * Both forms turn each object's current state set into JSON and map its lifecycle state to a
 * status through convertToStatus.
 */
package com.veldevel.ocp.lb.manager.model;

import com.google.common.base.Objects;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.util.LBManagerUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ModelConvertorImpl implements ModelConvertor {

    @Override
    public LBService convert(List<TargetStateAndCurrentStateWrapper> nodes) {
        // One service object is reused for the whole list; each LB_SERVICE node overwrites its
        // fields, so with several such nodes the last one wins.
        LBService service = LBService.builder().build();

        // Order matters: a pool's instance and a resource's pool must appear earlier in the list,
        // because the lookups below search only what has been added so far. For nodes [service,
        // instance 10, pool 100 with parent 10, resource 1000 with parent 100] the tree builds in
        // one pass; if pool 100 came before instance 10, findInstance would throw
        // NotFoundException.
        for (TargetStateAndCurrentStateWrapper node : nodes) {
            switch (node.objectType) {
                case LB_SERVICE:
                    service.id = node.id;
                    service.info = LBManagerUtils.convertStateSetToJson(node.currentStateSet);
                    service.status = convertToStatus(node.lifecycleState);
                    service.serviceType = node.serviceType;
                    service.errorCode = node.errorCode;
                    service.errorMessage = node.errorMessage;
                    break;
                case LB_INSTANCE:
                    LBInstance instance = LBInstance.builder()
                            .id(node.id)
                            .info(LBManagerUtils.convertStateSetToJson(node.currentStateSet))
                            .status(convertToStatus(node.lifecycleState))
                            .errorCode(node.errorCode)
                            .serviceType(node.getServiceType())
                            .errorMessage(node.errorMessage)
                            .build();
                    // Instances attach to the single service without reading node.parent, so they
                    // may even come before the LB_SERVICE node.
                    service.addInstance(instance);
                    break;
                case LB_RESOURCE_POOL:

                    LBResourcePool pool = LBResourcePool.builder()
                            .id(node.id)
                            .info(LBManagerUtils.convertStateSetToJson(node.currentStateSet))
                            .status(convertToStatus(node.lifecycleState))
                            .serviceType(node.getServiceType())
                            .errorMessage(node.errorMessage)
                            .errorCode(node.errorCode)
                            .build();

                    // Pool and resource nodes dereference node.parent, so they need a parent whose
                    // id matches an object already added.
                    LBInstance parentInstance = findInstance(service, node.parent.id);
                    parentInstance.addResourcePool(pool);
                    break;
                case LB_RESOURCE:

                    LBResource resource = LBResource.builder()
                            .id(node.id)
                            .info(LBManagerUtils.convertStateSetToJson(node.currentStateSet))
                            .status(convertToStatus(node.lifecycleState))
                            .serviceType(node.getServiceType())
                            .errorCode(node.errorCode)
                            .errorMessage(node.errorMessage)
                            .build();

                    LBResourcePool parentPool = findResourcePool(service, node.parent.id);
                    parentPool.addResource(resource);
                    break;
                // Unknown types are logged and skipped rather than ending the conversion.
                default:
                    log.error("unknown lb object type: {}", node.objectType);
            }
        }
        return service;
    }

    @Override
    public LBService convert(StateSetAndLifecycleStateWrapper wrapper) {
        // The root must be an LB_SERVICE; any other type fails this cast with ClassCastException,
        // and an unknown type yields null.
        return (LBService) doConvert(wrapper);
    }

    /**
     * Recurses one level per child, expecting service children to be instances, instance children
     * to be pools and pool children to be resources; a mismatch fails its cast. Unlike the list
     * form, error code and message are not copied here.
     */
    private LBObject doConvert(StateSetAndLifecycleStateWrapper wrapper) {
        switch (wrapper.getObjectType()) {
            case LB_SERVICE:

                LBService service = LBService.builder()
                        .id(wrapper.getId())
                        .info(LBManagerUtils.convertStateSetToJson(wrapper.getCurrentStateSet()))
                        .status(convertToStatus(wrapper.getLifecycleState()))
                        .serviceType(wrapper.getServiceType())
                        .build();

                // A null child list is treated as a leaf with no children.
                if (wrapper.getChildren() != null) {
                    for (StateSetAndLifecycleStateWrapper child : wrapper.getChildren()) {
                        service.addInstance((LBInstance) doConvert(child));
                    }
                }
                return service;

            case LB_INSTANCE:

                LBInstance instance = LBInstance.builder()
                        .id(wrapper.getId())
                        .info(LBManagerUtils.convertStateSetToJson(wrapper.getCurrentStateSet()))
                        .status(convertToStatus(wrapper.getLifecycleState()))
                        .serviceType(wrapper.getServiceType())
                        .build();

                if (wrapper.getChildren() != null) {
                    for (StateSetAndLifecycleStateWrapper child : wrapper.getChildren()) {
                        instance.addResourcePool((LBResourcePool) doConvert(child));
                    }
                }
                return instance;

            case LB_RESOURCE_POOL:

                LBResourcePool pool = LBResourcePool.builder()
                        .id(wrapper.getId())
                        .info(LBManagerUtils.convertStateSetToJson(wrapper.getCurrentStateSet()))
                        .status(convertToStatus(wrapper.getLifecycleState()))
                        .serviceType(wrapper.getServiceType())
                        .build();

                if (wrapper.getChildren() != null) {
                    for (StateSetAndLifecycleStateWrapper child : wrapper.getChildren()) {
                        pool.addResource((LBResource) doConvert(child));
                    }
                }
                return pool;

            case LB_RESOURCE:

                return LBResource.builder()
                        .id(wrapper.getId())
                        .info(LBManagerUtils.convertStateSetToJson(wrapper.getCurrentStateSet()))
                        .serviceType(wrapper.getServiceType())
                        .status(convertToStatus(wrapper.getLifecycleState()))
                        .build();
            default:
                log.error("unknown lb object type: {}", wrapper.getObjectType());
                return null;

        }
    }

    /**
     * Linear scan by id; Guava's Objects.equal lets a null id match a null instance id. No match,
     * including a service with no instances yet, throws NotFoundException.
     */
    private LBInstance findInstance(LBService service, Long id) {
        if (service.lbInstances != null) {
            for (LBInstance instance : service.lbInstances) {
                if (Objects.equal(id, instance.id)) {
                    return instance;
                }
            }
        }
        throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "LBInstance", id);
    }

    /**
     * Searches pools across every instance, not only one parent, and returns the first pool whose
     * id matches; instances without pools are skipped.
     */
    private LBResourcePool findResourcePool(LBService service, Long id) {
        if (service.lbInstances != null) {
            for (LBInstance instance : service.lbInstances) {
                if (instance.lbResourcePools == null) {
                    continue;
                }
                for (LBResourcePool resourcePool : instance.lbResourcePools) {
                    if (Objects.equal(id, resourcePool.id)) {
                        return resourcePool;
                    }
                }
            }
        }
        throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "LBResourcePool", id);
    }

    /**
     * Only NORMAL maps to NORMAL; every other lifecycle state, and null, becomes FAILED.
     */
    public static LBObjectStatus convertToStatus(LBLifecycleState lifecycleState) {
        return lifecycleState == LBLifecycleState.NORMAL ? LBObjectStatus.NORMAL : LBObjectStatus.FAILED;
    }
}

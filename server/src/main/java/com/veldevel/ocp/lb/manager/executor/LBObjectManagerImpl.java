/*
 * Stores load balancer objects as LBObjectEntity rows linked by parentId, where parentId 0 marks a
 * root, and rebuilds them as StateSetAndLifecycleStateWrapper trees. Read methods convert each
 * entity with convertToWrapper, then link ancestors upward with findParentChain or descendants
 * downward with findOffspring, costing one repository query per level or per node. findAllObject
 * walks a requested statement tree (service, instance, pool, resources) and builds wrappers whose
 * current state comes from storage when the statement carries an id and is empty otherwise. Writes
 * go through saveAndFlush so the stored id is known when the call returns.
 */
package com.veldevel.ocp.lb.manager.executor;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.lb.manager.entity.LBObjectEntity;
import com.veldevel.ocp.lb.manager.model.DefaultStateSet;
import com.veldevel.ocp.lb.manager.model.LBInstanceStatement;
import com.veldevel.ocp.lb.manager.model.LBObject;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.model.LBResourcePoolStatement;
import com.veldevel.ocp.lb.manager.model.LBResourceStatement;
import com.veldevel.ocp.lb.manager.model.LBServiceStatement;
import com.veldevel.ocp.lb.manager.model.ModelConvertorImpl;
import com.veldevel.ocp.lb.manager.model.StateSetAndLifecycleStateWrapper;
import com.veldevel.ocp.lb.manager.repo.LBObjectRepository;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.spi.StateSet;
import com.veldevel.ocp.lb.manager.util.LBManagerUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LBObjectManagerImpl implements LBObjectManager {

    @Autowired
    private LBObjectRepository lbObjectRepository;

    @Override
    public StateSetAndLifecycleStateWrapper findAllObject(LBServiceStatement lbServiceStatement) {
        // When the service statement carries an id, build takes the service type from the stored
        // row instead of beanName.
        StateSetAndLifecycleStateWrapper serviceWrapper = build(lbServiceStatement.beanName, lbServiceStatement,
                LBObjectType.LB_SERVICE);
        // Writes the resolved service type back into the statement so every child built below
        // inherits the same value as the service.
        lbServiceStatement.beanName = serviceWrapper.getServiceType();

        LBInstanceStatement instanceStatement = lbServiceStatement.lbInstanceStatement;
        if (instanceStatement != null) {
            StateSetAndLifecycleStateWrapper instanceWrapper = build(lbServiceStatement.beanName, instanceStatement,
                    LBObjectType.LB_INSTANCE);
            instanceWrapper.setTargetStateSet(LBManagerUtils.convertJsonToStateSet(null, instanceStatement.info));
            serviceWrapper.addChild(instanceWrapper);

            LBResourcePoolStatement resourcePoolStatement = instanceStatement.resourcePool;
            if (resourcePoolStatement != null) {
                StateSetAndLifecycleStateWrapper poolWrapper = build(lbServiceStatement.beanName, resourcePoolStatement,
                        LBObjectType.LB_RESOURCE_POOL);
                poolWrapper.setTargetStateSet(LBManagerUtils.convertJsonToStateSet(null, resourcePoolStatement.info));
                instanceWrapper.addChild(poolWrapper);

                // A null or empty resource list leaves the pool wrapper without children.
                if (resourcePoolStatement.lbResources != null && resourcePoolStatement.lbResources.size() > 0) {
                    for (LBResourceStatement resourceStatement : resourcePoolStatement.lbResources) {
                        StateSetAndLifecycleStateWrapper resourceWrapper = build(lbServiceStatement.beanName,
                                resourceStatement,
                                LBObjectType.LB_RESOURCE);
                        resourceWrapper.setTargetStateSet(
                                LBManagerUtils.convertJsonToStateSet(null, resourceStatement.info));
                        poolWrapper.addChild(resourceWrapper);
                    }
                }
            }
        }

        return serviceWrapper;
    }

    @Override
    public Long updateObject(Long id, Long parentId, Long externalId, LBObjectType objectType,
            StateSet currentStateSet, LBLifecycleState lifecycleState, String serviceType, String appName) {
        return updateObject(id, parentId, externalId, objectType, LBManagerUtils.convertStateSetToJson(currentStateSet),
                lifecycleState, serviceType, appName);
    }

    @Override
    public Long updateObject(Long id, Long parentId, Long externalId, LBObjectType objectType, JsonNode jsonNode,
            LBLifecycleState lifecycleState, String serviceType, String appName) {
        // The entity is built only from the arguments, so any stored field whose argument is null
        // is overwritten with null rather than kept.
        LBObjectEntity objectEntity = LBObjectEntity.builder()
                .id(id)
                .parentId(parentId)
                .objectType(objectType)
                .externalId(externalId)
                .state(lifecycleState)
                .serviceType(serviceType)
                .stateSet(jsonNode)
                .appName(appName)
                .build();

        // Flushing makes the write reach the database now, so the returned id is set and database
        // errors surface in this call.
        return lbObjectRepository.saveAndFlush(objectEntity).id;
    }

    @Override
    public void removeObject(Long id) {
        lbObjectRepository.deleteById(id);
    }

    @Override
    public StateSetAndLifecycleStateWrapper findObjectChainById(Long id) {
        LBObjectEntity entity = lbObjectRepository.findById(id)
                .orElseThrow(() -> newException(NotFoundException.class, COMMON_NOT_FOUND, "LBObject", id));
        // The subtree is gathered first and then wrapped by its ancestors. Example: for resource 9
        // under pool 5 under instance 3 under service 1 (parentId 0), the result is service 1 ->
        // instance 3 -> pool 5 -> resource 9 with all of 9's descendants.
        StateSetAndLifecycleStateWrapper wrapper = findOffspring(entity);
        wrapper = findParentChain(wrapper, entity.parentId);
        return wrapper;
    }

    @Override
    public List<StateSetAndLifecycleStateWrapper> findAllRootObject() {
        // Roots are the rows stored with parentId 0, the same marker findParentChain stops at.
        List<LBObjectEntity> objects = lbObjectRepository.findAllByParentId(0L);
        return objects.stream().map(this::convertToWrapper).collect(Collectors.toList());
    }

    @Override
    public List<StateSetAndLifecycleStateWrapper> findBy(String appName, Long externalId, LBObjectType type) {
        List<LBObjectEntity> objectEntities = lbObjectRepository
                .findAllByObjectTypeAndExternalIdAndAppName(type, externalId, appName);
        // Each match comes back as the root of its own ancestor chain; a chain holds only that
        // match's line of parents and no siblings, so two matches under one parent yield two
        // separate parent wrappers.
        return objectEntities.stream()
                .map(this::convertToWrapper)
                .map(w -> findParentChain(w, w.getParentId()))
                .collect(Collectors.toList());
    }

    @Override
    public List<StateSetAndLifecycleStateWrapper> findBy(Long parentId, Long externalId, LBObjectType type) {
        List<LBObjectEntity> objectEntities = lbObjectRepository
                .findAllByObjectTypeAndExternalIdAndParentId(type, externalId, parentId);
        return objectEntities.stream()
                .map(this::convertToWrapper)
                .map(w -> findParentChain(w, w.getParentId()))
                .collect(Collectors.toList());
    }

    @Override
    public Optional<StateSetAndLifecycleStateWrapper> findById(Long id) {
        // An empty Optional means the id itself is missing, but a missing ancestor still throws
        // NotFoundException from findParentChain.
        return lbObjectRepository.findById(id)
                .map(this::convertToWrapper)
                .map(w -> findParentChain(w, w.getParentId()));
    }

    @Override
    public StateSetAndLifecycleStateWrapper buildByConfig(Long id, Long parentId, Long externalId,
            LBObjectType objectType, JsonNode jsonNode, LBLifecycleState lifecycleState, String serviceType,
            String appName) {
        // Nothing is saved, so the wrapper keeps whatever id was passed in, including null.
        LBObjectEntity lbObjectEntity = buildLBObjectEntityByConfig(id, parentId, externalId, objectType, jsonNode,
                lifecycleState, serviceType, appName);
        return convertToWrapper(lbObjectEntity);
    }

    private LBObject convert(LBObjectEntity entity) {
        return LBObject.builder()
                .id(entity.id)
                .parentId(entity.parentId)
                .serviceType(entity.serviceType)
                .info(entity.stateSet)
                .externalId(entity.externalId)
                .status(ModelConvertorImpl.convertToStatus(entity.state))
                .build();
    }

    /**
     * Climbs one parent per call, attaching the wrapper under a freshly loaded parent wrapper and
     * recursing with that parent's parentId until it reaches 0. Example: wrapper for pool 5 with
     * parentId 3, and 3 has parentId 1, and 1 has parentId 0, gives two lookups and returns
     * wrapper 1 -> 3 -> 5.
     */
    private StateSetAndLifecycleStateWrapper findParentChain(StateSetAndLifecycleStateWrapper wrapper, Long parentId) {
        if (parentId != 0) {
            LBObjectEntity parentEntity = lbObjectRepository.findById(parentId)
                    .orElseThrow(() -> newException(NotFoundException.class, COMMON_NOT_FOUND, "LBObject", parentId));
            StateSetAndLifecycleStateWrapper parentWrapper = convertToWrapper(parentEntity);
            parentWrapper.addChild(wrapper);
            return findParentChain(parentWrapper, parentEntity.parentId);
        }
        return wrapper;
    }

    /**
     * Depth-first: each node issues one findAllByParentId query and recurses into every child, so
     * the whole subtree below the entity is loaded.
     */
    private StateSetAndLifecycleStateWrapper findOffspring(LBObjectEntity entity) {
        StateSetAndLifecycleStateWrapper wrapper = convertToWrapper(entity);
        List<LBObjectEntity> offsprings = lbObjectRepository.findAllByParentId(entity.id);
        for (LBObjectEntity child : offsprings) {
            wrapper.addChild(findOffspring(child));
        }
        return wrapper;
    }

    /**
     * With an id, the current state and lifecycle state come from the stored row and the stored
     * service type replaces the argument; without one, the object is treated as not yet created,
     * with an empty DefaultStateSet and state NEW.
     */
    private StateSetAndLifecycleStateWrapper build(String serviceType, LBObject object, LBObjectType objectType) {
        // The target state is always taken from the statement's own info, whether or not a stored
        // row exists.
        StateSet targetStateSet = LBManagerUtils.convertJsonToStateSet(null, object.info);
        if (object.id != null) {
            LBObjectEntity entity = lbObjectRepository.findById(object.id)
                    .orElseThrow(() -> newException(NotFoundException.class, COMMON_NOT_FOUND, objectType.toString(),
                            object.id));
            serviceType = entity.serviceType;
            StateSet currentStateSet = LBManagerUtils.convertJsonToStateSet(null, entity.stateSet);
            return new StateSetAndLifecycleStateWrapper(entity.id, entity.externalId, currentStateSet, targetStateSet,
                    objectType, entity.state, serviceType, entity.appName);
        } else {
            return new StateSetAndLifecycleStateWrapper(null, object.externalId, new DefaultStateSet(), targetStateSet,
                    objectType, LBLifecycleState.NEW, serviceType, object.appName);
        }
    }

    /**
     * Only the fields set here are copied; target state set, external id and app name are not set
     * on the wrapper.
     */
    private StateSetAndLifecycleStateWrapper convertToWrapper(LBObjectEntity entity) {
        return StateSetAndLifecycleStateWrapper.builder()
                .objectType(entity.objectType)
                .id(entity.id)
                .parentId(entity.parentId)
                .currentStateSet(LBManagerUtils.convertJsonToStateSet(null, entity.stateSet))
                .lifecycleState(entity.state)
                .serviceType(entity.serviceType)
                .build();
    }

    private LBObjectEntity buildLBObjectEntityByConfig(Long id, Long parentId, Long externalId,
            LBObjectType objectType, JsonNode jsonNode, LBLifecycleState lifecycleState, String serviceType,
            String appName) {

        LBObjectEntity objectEntity = LBObjectEntity.builder()
                .id(id)
                .parentId(parentId)
                .objectType(objectType)
                .externalId(externalId)
                .state(lifecycleState)
                .serviceType(serviceType)
                .stateSet(jsonNode)
                .appName(appName)
                .build();
        log.info("Build LBObjectEntity from input message: {}", objectEntity);
        return objectEntity;
    }
}

/*
 * Manages load-balancer objects stored as a tree (service, instance, resource pool, resource),
 * turning each stored node into a lifecycle object built by a factory bean whose name is the
 * service type. Most public operations follow one path: objectManager loads a wrapper chain,
 * buildImplementationObject flattens it breadth-first into target/current wrappers that carry
 * parent links, stateMachine then updates, checks or evicts that list, and convertor turns it into
 * an LBService. deleteMeta and update work only on stored metadata, through the repository and
 * objectManager. Beyond its four injected collaborators the class keeps no state between calls.
 */
package com.veldevel.ocp.lb.manager;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.lb.manager.entity.LBObjectEntity;
import com.veldevel.ocp.lb.manager.executor.LBObjectManager;
import com.veldevel.ocp.lb.manager.executor.LifecycleStateMachine;
import com.veldevel.ocp.lb.manager.model.DefaultStateSet;
import com.veldevel.ocp.lb.manager.model.ErrorLBLifecycle;
import com.veldevel.ocp.lb.manager.model.LBInstanceStatement;
import com.veldevel.ocp.lb.manager.model.LBObjectStatus;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.model.LBResourcePoolStatement;
import com.veldevel.ocp.lb.manager.model.LBService;
import com.veldevel.ocp.lb.manager.model.LBServiceStatement;
import com.veldevel.ocp.lb.manager.model.ModelConvertor;
import com.veldevel.ocp.lb.manager.model.StateSetAndLifecycleStateWrapper;
import com.veldevel.ocp.lb.manager.model.TargetStateAndCurrentStateWrapper;
import com.veldevel.ocp.lb.manager.repo.LBObjectRepository;
import com.veldevel.ocp.lb.manager.spi.AbstractLBLifecycle;
import com.veldevel.ocp.lb.manager.spi.LBInstance;
import com.veldevel.ocp.lb.manager.spi.LBLifecycle;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.spi.LBObjectFactory;
import com.veldevel.ocp.lb.manager.spi.LBResource;
import com.veldevel.ocp.lb.manager.spi.LBResourcePool;
import com.veldevel.ocp.lb.manager.spi.StateSet;
import com.veldevel.ocp.lb.manager.util.LBManagerUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class LBManagerImpl implements LBManager {

    /**
     * Receives each built node list, through updateNodes for apply, evictNodes for evict and check
     * for the read operations.
     */
    @Autowired
    private LifecycleStateMachine stateMachine;
    /**
     * Loads wrapper chains and roots, writes object metadata in update and builds unsaved nodes in
     * queryObjectByConfig.
     */
    @Autowired
    private LBObjectManager objectManager;
    @Autowired
    private ModelConvertor convertor;
    /**
     * Used only by deleteMeta, to walk parent links and delete rows.
     */
    @Autowired
    private LBObjectRepository lbObjectRepository;

    /**
     * The factory is chosen by the statement's beanName, not by a stored service type, and the
     * list passed to updateNodes is the same list that is converted and returned.
     */
    @Override
    public LBService apply(LBServiceStatement lbServiceStatement) {
        StateSetAndLifecycleStateWrapper serviceWrapper = objectManager.findAllObject(lbServiceStatement);
        List<TargetStateAndCurrentStateWrapper> nodes =
                buildImplementationObject(lbServiceStatement.beanName, serviceWrapper);
        stateMachine.updateNodes(lbServiceStatement.beanName, nodes);

        return convertor.convert(nodes);
    }

    @Override
    public LBService query(Long id) {
        // Loads the object with this id and its chain, and uses the service type recorded on that
        // loaded wrapper to pick the factory.
        StateSetAndLifecycleStateWrapper stateWrapper = objectManager.findObjectChainById(id);
        List<TargetStateAndCurrentStateWrapper> nodes = buildImplementationObject(stateWrapper.getServiceType(),
                stateWrapper);
        stateMachine.check(nodes);
        return convertor.convert(nodes);
    }

    @Override
    public List<LBService> listAllService() {
        // Each root is built, checked and converted on its own, so the result has one LBService
        // per root object returned by objectManager.
        return objectManager.findAllRootObject().stream()
                .map(s -> {
                    List<TargetStateAndCurrentStateWrapper> nodes =
                            buildImplementationObject(s.getServiceType(), s);
                    stateMachine.check(nodes);
                    return nodes;
                })
                .map(convertor::convert)
                .collect(Collectors.toList());
    }

    @Override
    public void evict(Long id, boolean skipException) {
        // The id and skipException are passed to evictNodes unchanged, together with the nodes
        // built from the chain loaded for that id.
        StateSetAndLifecycleStateWrapper wrapper = objectManager.findObjectChainById(id);
        List<TargetStateAndCurrentStateWrapper> nodes = buildImplementationObject(wrapper.getServiceType(), wrapper);
        stateMachine.evictNodes(wrapper.getServiceType(), nodes, id, skipException);
    }

    /**
     * Collects the id and all its descendants layer by layer, then deletes them in one call; the
     * transaction rolls back on any exception. Example: 1 has children 2 and 3, and 3 has child 4;
     * the passes see [1], then [2, 3], then [4], then [] and stop, so ids [1, 2, 3, 4] are
     * deleted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMeta(Long id) {
        // 1.find all children
        List<Long> idsToBeDeleted = new ArrayList<>();
        // This fixed-size list is only read, and it is replaced by an ArrayList after the first
        // pass.
        List<Long> parentList = Arrays.asList(id);
        idsToBeDeleted.addAll(parentList);
        // Ends once a layer has no children, so a leaf id deletes only itself.
        while (parentList.size() > 0) {
            List<Long> allChildrenList = new ArrayList<>();
            for (Long parent : parentList) {
                List<Long> childrenByParentId = lbObjectRepository.findAllByParentId(parent).stream()
                        .map(LBObjectEntity::getId)
                        .collect(Collectors.toList());
                allChildrenList.addAll(childrenByParentId);
            }
            idsToBeDeleted.addAll(allChildrenList);
            parentList = allChildrenList;
        }
        log.info("Ids:{} lb object meta message will be deleted.", idsToBeDeleted);
        // Runs only after the whole tree is collected.
        lbObjectRepository.deleteAllByIdIn(idsToBeDeleted);
    }

    /**
     * Writes the instance under the service id, then the pool under the new instance id, and
     * returns the id of the deepest object written. With no instance statement nothing is written
     * and the service id comes back as given.
     */
    @Override
    public Long update(LBServiceStatement lbServiceStatement) {
        Long serviceId = lbServiceStatement.getId();
        LBInstanceStatement instanceStatement = lbServiceStatement.getLbInstanceStatement();
        if (instanceStatement != null) {
            // update instance object
            Long instanceId = objectManager.updateObject(null, serviceId, instanceStatement.getExternalId(),
                    LBObjectType.LB_INSTANCE, instanceStatement.getInfo(),
                    convertStatus(instanceStatement.getStatus()), instanceStatement.getServiceType(),
                instanceStatement.getAppName());
            log.info("Add instance meta success, id: {}", instanceId);
            // A pool is written only when an instance statement is present, because it needs
            // instanceId as its parent.
            LBResourcePoolStatement resourcePoolStatement = instanceStatement.getResourcePool();
            if (resourcePoolStatement != null) {
                // update resource pool object
                Long resourcePoolId = objectManager.updateObject(null, instanceId, resourcePoolStatement.getExternalId(),
                        LBObjectType.LB_RESOURCE_POOL, resourcePoolStatement.getInfo(),
                        convertStatus(resourcePoolStatement.getStatus()), resourcePoolStatement.getServiceType(),
                        resourcePoolStatement.getAppName());
                log.info("Add resource pool meta success, id: {}", resourcePoolId);
                log.info("Now return resource pool id.");
                return resourcePoolId;
            } else {
                log.info("Now return instance id.");
                return instanceId;
            }
        }
        log.info("Do not have instance statement, so do nothing, will return service id.");
        return serviceId;
    }

    @Override
    public List<LBService> queryObject(String appName, Long externalId, LBObjectType type) {
        // Looks up by app name, external id and type; each match is built and checked as in
        // listAllService, and no match gives an empty list.
        return objectManager.findBy(appName, externalId, type).stream()
            .map(s -> {
                List<TargetStateAndCurrentStateWrapper> nodes =
                    buildImplementationObject(s.getServiceType(), s);
                stateMachine.check(nodes);
                return nodes;
            })
            .map(convertor::convert)
            .collect(Collectors.toList());
    }

    @Override
    public List<LBService> queryObject(Long parentId, Long externalId, LBObjectType type) {
        // Same as the app-name overload, but the lookup is by parent id.
        return objectManager.findBy(parentId, externalId, type).stream()
            .map(s -> {
                List<TargetStateAndCurrentStateWrapper> nodes =
                    buildImplementationObject(s.getServiceType(), s);
                stateMachine.check(nodes);
                return nodes;
            })
            .map(convertor::convert)
            .collect(Collectors.toList());
    }

    @Override
    public Optional<LBService> queryObject(Long id) {
        // An id with no stored object gives an empty Optional instead of an exception.
        return objectManager.findById(id).map(s -> {
            List<TargetStateAndCurrentStateWrapper> nodes =
                buildImplementationObject(s.getServiceType(), s);
            stateMachine.check(nodes);
            return nodes;
        }).map(convertor::convert);
    }

    /**
     * Adds to the stored service an instance, and optionally a pool, built from the statement,
     * then builds and checks the whole tree. A missing service id raises NotFoundException.
     */
    @Override
    public LBService queryObjectByConfig(LBServiceStatement lbServiceStatement) {
        Long lbServiceId = lbServiceStatement.getId();
        StateSetAndLifecycleStateWrapper lbService = objectManager.findById(lbServiceId).orElseThrow(
            () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "lb service", lbServiceId));

        String serviceType = lbService.getServiceType();
        LBInstanceStatement lbInstanceStatement = lbServiceStatement.getLbInstanceStatement();
        if (null != lbInstanceStatement) {
            // The lifecycle state is always NORMAL here, whatever status the statement holds.
            StateSetAndLifecycleStateWrapper lbInstance = objectManager.buildByConfig(
                null, lbServiceId, lbInstanceStatement.getExternalId(),
                LBObjectType.LB_INSTANCE, lbInstanceStatement.getInfo(),
                LBLifecycleState.NORMAL, lbInstanceStatement.getServiceType(), lbInstanceStatement.getAppName());
            // Target is set equal to current, so the added node has no difference between the two;
            // this also means doBuildImplementationObject gets the same set whichever one it reads
            // for an id-less node.
            lbInstance.setTargetStateSet(lbInstance.getCurrentStateSet());
            lbService.addChild(lbInstance);

            LBResourcePoolStatement resourcePool = lbInstanceStatement.getResourcePool();
            if (null != resourcePool) {
                // The pool's parent id is whatever id buildByConfig gave the instance.
                StateSetAndLifecycleStateWrapper lbResourcePool = objectManager.buildByConfig(
                    null, lbInstance.getId(), resourcePool.getExternalId(),
                    LBObjectType.LB_RESOURCE_POOL, resourcePool.getInfo(),
                    LBLifecycleState.NORMAL, resourcePool.getServiceType(), resourcePool.getAppName());
                lbResourcePool.setTargetStateSet(lbResourcePool.getCurrentStateSet());
                lbInstance.addChild(lbResourcePool);
            }
        }

        List<TargetStateAndCurrentStateWrapper> nodes = buildImplementationObject(serviceType, lbService);
        stateMachine.check(nodes);

        return convertor.convert(nodes);
    }

    private LBObjectFactory findObjectFactory(String beanName) {
        // A blank name and a failed lookup both end in the same error code; the lookup exception
        // itself is logged only at debug level.
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(beanName),
                ErrorCodes.SLB_MANAGER_NO_OBJECT_FACTORY_FOUND, beanName);

        LBObjectFactory factory = null;

        try {
            factory = BeanUtils.getBean(beanName, LBObjectFactory.class);
        } catch (Exception e) {
            log.debug("can not get SLBObjectFactory of {}", beanName, e);
        }

        ExceptionUtils.illegalArgs(factory != null,
                ErrorCodes.SLB_MANAGER_NO_OBJECT_FACTORY_FOUND, beanName);

        return factory;
    }

    /**
     * Walks the wrapper tree breadth-first and returns the root first, then each layer in order.
     * Every child's lifecycle is built with its parent's lifecycle, and its wrapper links to the
     * parent wrapper. Example: a service with instances A and B, where A has pool P, gives
     * [service, A, B, P]; P's parent is A's wrapper. The root gets no parent.
     */
    private List<TargetStateAndCurrentStateWrapper> buildImplementationObject(
            String factoryName, StateSetAndLifecycleStateWrapper stateWrapper) {
        LBObjectFactory factory = findObjectFactory(factoryName);

        List<TargetStateAndCurrentStateWrapper> list = new ArrayList<>();
        List<StateSetAndLifecycleStateWrapper> currentLayer = Collections.singletonList(stateWrapper);
        list.add(TargetStateAndCurrentStateWrapper.builder()
                .id(stateWrapper.getId())
                .appName(stateWrapper.getAppName())
                .serviceType(stateWrapper.getServiceType())
                .externalId(stateWrapper.getExternalId())
                .currentStateSet(doBuildImplementationObject(factory, stateWrapper, null))
                .targetStateSet(stateWrapper.getTargetStateSet())
                .objectType(stateWrapper.getObjectType())
                .lifecycleState(stateWrapper.getLifecycleState())
                .build());
        // Kept index-aligned with currentLayer, which the assert checks, so each child can reach
        // the wrapper built for its own parent.
        List<TargetStateAndCurrentStateWrapper> currentTargetWrappers = Collections.singletonList(list.get(0));
        List<TargetStateAndCurrentStateWrapper> nextTargetWrappers = new ArrayList<>();
        List<StateSetAndLifecycleStateWrapper> nextLayer = new ArrayList<>();
        while (true) {
            assert currentLayer.size() == currentTargetWrappers.size();
            for (int i = 0; i < currentLayer.size(); i ++) {
                StateSetAndLifecycleStateWrapper wrapper = currentLayer.get(i);
                TargetStateAndCurrentStateWrapper targetWrapper = currentTargetWrappers.get(i);
                // A null child list counts as a leaf.
                if (null == wrapper.getChildren()) {
                    continue;
                }
                for (StateSetAndLifecycleStateWrapper childWrapper: wrapper.getChildren()) {
                    nextTargetWrappers.add(TargetStateAndCurrentStateWrapper.builder()
                            .id(childWrapper.getId())
                            .appName(childWrapper.getAppName())
                            .externalId(childWrapper.getExternalId())
                            .objectType(childWrapper.getObjectType())
                            .targetStateSet(childWrapper.getTargetStateSet())
                            .serviceType(childWrapper.getServiceType())
                            .currentStateSet(doBuildImplementationObject(factory, childWrapper,
                                    targetWrapper.currentStateSet))
                            .parent(targetWrapper)
                            .lifecycleState(childWrapper.getLifecycleState())
                            .build());
                    nextLayer.add(childWrapper);
                }
            }
            // Stops at the first layer that produced no children; the last non-empty layer has
            // already been added to list.
            if (nextLayer.size() == 0) {
                break;
            } else {
                currentLayer = nextLayer;
                currentTargetWrappers = nextTargetWrappers;
                list.addAll(currentTargetWrappers);
                // New lists are needed because the old ones are now held as currentLayer and
                // inside list.
                nextLayer = new ArrayList<>();
                nextTargetWrappers = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * Picks the factory method by object type and puts the parent lifecycle into a private field
     * by reflection. It then gives the lifecycle a fresh DefaultStateSet and copies the current
     * state set into it. Any exception, from the factory or from reflection, is logged and turned
     * into an ErrorLBLifecycle carrying the message, so one bad node does not stop the rest of the
     * tree being built.
     */
    private LBLifecycle doBuildImplementationObject(
            LBObjectFactory factory, StateSetAndLifecycleStateWrapper object, LBLifecycle parent) {
        try {
            AbstractLBLifecycle lifecycle = null;

            // Objects without an id are built from their target state set
            StateSet stateSet = object.getId() == null ? object.getTargetStateSet() : object.getCurrentStateSet();

            // An unknown type leaves lifecycle null, so the setField call below throws and the
            // catch returns an ErrorLBLifecycle.
            switch (object.getObjectType()) {
                case LB_SERVICE:
                    lifecycle = factory.buildLBService(stateSet);
                    lifecycle.setLifecycleState(object.getLifecycleState());
                    break;
                case LB_INSTANCE:
                    lifecycle = factory.buildLBInstance(stateSet);
                    lifecycle.setLifecycleState(object.getLifecycleState());
                    // The field is declared on LBInstance, so the lookup uses that class and not
                    // the factory's runtime subclass. Here parent is the service lifecycle from
                    // the layer above.
                    setField(lifecycle, parent, "lbService", LBInstance.class);
                    break;
                case LB_RESOURCE_POOL:
                    lifecycle = factory.buildLBResourcePool(stateSet);
                    lifecycle.setLifecycleState(object.getLifecycleState());
                    setField(lifecycle, parent, "lbInstance", LBResourcePool.class);
                    break;
                case LB_RESOURCE:
                    lifecycle = factory.buildLBResource(stateSet);
                    lifecycle.setLifecycleState(object.getLifecycleState());
                    setField(lifecycle, parent, "lbResourcePool", LBResource.class);
                    break;
                default:
                    log.error("unknown lb object type: {}", object.getObjectType());
                    break;
            }
            // The factory sees the target set for unsaved objects, but the state copied in
            // afterwards always comes from the current set.
            setField(lifecycle, new DefaultStateSet(), "stateSet", AbstractLBLifecycle.class);
            LBManagerUtils.copyStateSet(lifecycle, object.getCurrentStateSet());
            return lifecycle;
        } catch (Exception e) {
            log.error("Implementation of LB Object init error.", e);
            return new ErrorLBLifecycle(e.getMessage());
        }
    }

    /**
     * getDeclaredField finds only fields declared directly on clazz, which is why callers pass the
     * declaring SPI class. Accessibility is reset after a successful set, but if set throws, the
     * reset is skipped.
     */
    private void setField(AbstractLBLifecycle object, Object value, String fieldName, Class clazz)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(object, value);
        field.setAccessible(false);
    }

    /**
     * Only NORMAL maps to NORMAL; every other status, including null, becomes FAILED. For example,
     * null fails the equals check and gives FAILED.
     */
    private LBLifecycleState convertStatus(LBObjectStatus status) {
        return LBObjectStatus.NORMAL.equals(status) ? LBLifecycleState.NORMAL : LBLifecycleState.FAILED;
    }

}

/*
 * Runs each node's lifecycle object through the transition picked by its current lifecycle state
 * and records the outcome through LBObjectManager. updateNodes processes nodes in list order and
 * stops at the first failure with an LBServiceException carrying the node id; evictNodes walks the
 * list backwards, deleting rows until it reaches the given id; check only copies each object's
 * error code and message onto its node. Every node's current state set must be an
 * AbstractLBLifecycle, or the cast throws ClassCastException.
 */
package com.veldevel.ocp.lb.manager.executor;

import com.veldevel.ocp.core.exception.LBServiceException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.lb.manager.model.ErrorLBLifecycle;
import com.veldevel.ocp.lb.manager.model.TargetStateAndCurrentStateWrapper;
import com.veldevel.ocp.lb.manager.spi.AbstractLBLifecycle;
import com.veldevel.ocp.lb.manager.spi.LBLifecycleState;
import com.veldevel.ocp.lb.manager.spi.StateSet;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LifecycleStateMachineImpl implements LifecycleStateMachine {

    @Autowired
    private LBObjectManager objectManager;

    @Override
    public void updateNodes(String factoryName, List<TargetStateAndCurrentStateWrapper> nodes) {
        for (TargetStateAndCurrentStateWrapper node : nodes) {
            AbstractLBLifecycle object = (AbstractLBLifecycle) node.getCurrentStateSet();
            StateSet targetStateSet = node.getTargetStateSet();
            boolean successful = true;
            try {
                // NEW runs fromNewToNormal, NORMAL runs updateInStateOfNormal and FAILED runs
                // fromFailedToNormal; any other state is only logged, leaves successful true and
                // is then saved as NORMAL.
                switch (object.getLifecycleState()) {
                case NEW:
                    successful = object.fromNewToNormal(targetStateSet);
                    break;
                case NORMAL:
                    successful = object.updateInStateOfNormal(targetStateSet);
                    break;
                case FAILED:
                    successful = object.fromFailedToNormal(targetStateSet);
                    break;
                default:
                    log.error("unknown lb object state: {}", object.getLifecycleState());
                }
            } catch (Exception e) {
                // 0 marks a root, matching how LBObjectManagerImpl stores roots; otherwise the
                // parent's id is used as it stands on the parent node at this moment.
                Long parentId = node.parent == null ? 0L : node.parent.id;
                // A NEW object whose transition threw is saved as FAILED so the next run takes
                // fromFailedToNormal; NORMAL or FAILED objects keep their state.
                LBLifecycleState state = object.getLifecycleState() == LBLifecycleState.NEW ? LBLifecycleState.FAILED :
                    object.getLifecycleState();

                // ErrorLBLifecycle objects are never persisted, on either the failure or the
                // success path.
                if (!(object instanceof ErrorLBLifecycle)) {
                    // The saved id is written back to the node so the exception below, and the
                    // caller, can refer to the row even if it was just created.
                    node.id = objectManager.updateObject(node.id, parentId, node.externalId, node.objectType, object,
                            state, factoryName, node.appName);
                }

                log.error("error occurs when update lb object[{}] {}:{}", object.getLifecycleState(), node.objectType,
                        node.id, e);
                // Throwing ends the loop, so nodes after this one are left untouched.
                throw new LBServiceException(node.id, ErrorCodes.LB_SERVICE_EXCEPTION, new Object[] {e.getMessage()});
            }

            // Example: a NEW object returning false is stored FAILED, a NORMAL object returning
            // false stays NORMAL, and any object returning true becomes NORMAL.
            LBLifecycleState state = LBLifecycleState.NORMAL;
            if (!successful) {
                state = object.getLifecycleState() == LBLifecycleState.NEW ? LBLifecycleState.FAILED :
                    object.getLifecycleState();
            }
            // A child's parentId is read from its parent node; a parent saved earlier in this loop
            // already has its new id, so for a new parent the parent has to come before its child
            // in the list.
            Long parentId = node.parent == null ? 0L : node.parent.id;
            if (!(object instanceof ErrorLBLifecycle)) {
                node.id = objectManager.updateObject(node.id, parentId, node.externalId, node.objectType, object, state,
                        factoryName, node.appName);
            }
            // The outcome is copied onto the node before a possible throw, so callers can read the
            // error code and message from it.
            node.lifecycleState = state;
            node.errorCode = object.getErrorCode();
            node.errorMessage = object.getErrorMessage();
            if (!successful) {
                log.info("object {}:{} updates failed. errorCode: {}, msg: {}", node.objectType, node.id,
                        node.errorCode, node.errorMessage);
                throw new LBServiceException(
                        node.id, ErrorCodes.LB_SERVICE_EXCEPTION,
                        new Object[] {node.errorCode + ":" + node.errorMessage});
            }
            // Reached only when the transition succeeded and its result was saved.
            object.desensitization();
        }
    }

    @Override
    public void evictNodes(String factoryName, List<TargetStateAndCurrentStateWrapper> nodes, Long id,
            boolean skipException) {
        // Walks from the last node backwards, so later entries are evicted before earlier ones.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            TargetStateAndCurrentStateWrapper node = nodes.get(i);
            AbstractLBLifecycle object = (AbstractLBLifecycle) node.getCurrentStateSet();
            boolean successful = true;
            try {
                successful = object.toEvicted();
            } catch (Exception e) {
                log.error("error occurs when evict lb object {}:{}", node.objectType, node.id, e);
                // With skipException the error is only logged; successful stays true, so the row
                // is still removed below.
                if (!skipException) {
                    throw new LBServiceException(node.id, ErrorCodes.LB_SERVICE_EXCEPTION,
                            new Object[] {e.getMessage()});
                }
            }
            // Without skipException a false result throws before removal and the row stays; with
            // skipException the row is removed even when toEvicted returned false.
            if (!successful && !skipException) {
                throw new LBServiceException(
                        node.id, ErrorCodes.LB_SERVICE_EXCEPTION,
                        new Object[] {object.getErrorCode() + ":" + object.getErrorMessage()});
            } else {
                objectManager.removeObject(node.id);
            }
            // Stops right after removing the node with this id. Example: for nodes [service 1,
            // instance 3, pool 5] and id 3, pool 5 and instance 3 are removed and service 1 is
            // kept; an id matching no node removes all of them.
            if (id.equals(node.id)) {
                return;
            }
        }
    }

    @Override
    public void check(List<TargetStateAndCurrentStateWrapper> nodes) {
        for (TargetStateAndCurrentStateWrapper node : nodes) {
            AbstractLBLifecycle object = (AbstractLBLifecycle) node.getCurrentStateSet();
            try {
                object.check();
                node.errorCode = object.getErrorCode();
                node.errorMessage = object.getErrorMessage();
            } catch (Exception e) {
                // On an exception the error code still comes from the object, but the message
                // comes from the exception.
                node.errorCode = object.getErrorCode();
                node.errorMessage = e.getMessage();
            } finally {
                // Runs whether or not check threw.
                object.desensitization();
            }
        }
    }

}

/*
 * Contract for running load balancer objects through their lifecycle: applying target state,
 * evicting nodes, and checking their condition.
 */
package com.veldevel.ocp.lb.manager.executor;

import com.veldevel.ocp.lb.manager.model.TargetStateAndCurrentStateWrapper;

import java.util.List;

public interface LifecycleStateMachine {

    void updateNodes(String factoryName, List<TargetStateAndCurrentStateWrapper> nodes);

    void evictNodes(String factoryName, List<TargetStateAndCurrentStateWrapper> nodes, Long id, boolean skipException);

    void check(List<TargetStateAndCurrentStateWrapper> nodes);
}
